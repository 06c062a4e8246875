/*
 * Holds a job's id, name, quantity and total price, plus a nullable employee id and cancellation
 * time.
 */
package ru.cybetix.master.domain

data class Job(
    val id: String,
    val name: String,
    val quantity: Double,
    val totalPrice: Double,
    val employeeId: String?,
    val cancelledAt: String?,
)
