/*
 * Pairs comment text with an expected version number.
 */
package ru.cybetix.master.domain

data class CommentBody(val comment: String, val expectedVersion: Int)
