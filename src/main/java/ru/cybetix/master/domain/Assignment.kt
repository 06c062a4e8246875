/*
 * Ties an employee id to nullable accepted, finished and removed strings.
 */
package ru.cybetix.master.domain

data class Assignment(
    val employeeId: String,
    val acceptedAt: String?,
    val finishedAt: String?,
    val removedAt: String?,
)
