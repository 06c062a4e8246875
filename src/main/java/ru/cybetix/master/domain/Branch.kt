/*
 * Names a branch by id and name; it counts as active unless set otherwise.
 */
package ru.cybetix.master.domain

data class Branch(val id: String, val name: String, val active: Boolean = true)
