/*
 * One queued repair; only id, repair number and status are required, and issueDescription defaults
 * to empty.
 */
package ru.cybetix.master.domain

data class QueueItem(
    val id: String,
    val repairNumber: Int,
    val repairClass: String? = null,
    val status: String,
    val bikeNumber: String? = null,
    val bikeModel: String? = null,
    val issueDescription: String = "",
    val acceptedAt: String? = null,
)
