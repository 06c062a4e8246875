/*
 * Photo id and creation time as strings, with a kind that may be null.
 */
package ru.cybetix.master.domain

data class Photo(val id: String, val createdAt: String, val kind: String? = null)
