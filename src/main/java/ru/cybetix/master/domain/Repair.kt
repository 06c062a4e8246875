/*
 * Holds one repair record as an immutable value, with status and version, bike and customer
 * details, job, part and assignment lists, photo checklist flags and money totals.
 */
package ru.cybetix.master.domain

/**
 * As a data class it gets field-wise equals, hashCode and copy, so a change means building a new
 * instance with copy. Every field after allowedStatuses has a default of false, null or 0.0, so
 * callers may omit those fields.
 */
data class Repair(
    val id: String,
    val repairNumber: Int,
    val status: String,
    val version: Int,
    val bikeNumber: String?,
    val bikeModel: String?,
    val serialNumber: String?,
    val customerName: String?,
    val customerPhone: String?,
    val issueDescription: String,
    val comment: String?,
    val acceptedAt: String?,
    val completedAt: String?,
    val jobs: List<Job>,
    val parts: List<Part>,
    val assignments: List<Assignment>,
    val allowedStatuses: List<String>,
    val canAccept: Boolean = false,
    val accessMode: String? = null,
    val accessMessage: String? = null,
    val qrAcceptToken: String? = null,
    val plannedVisitDate: String? = null,
    val customerExpectedAt: String? = null,
    val repairClass: String? = null,
    val noPartsReason: String? = null,
    // Чек-лист фото.
    val photoChecklist: Map<String, String>? = null,
    val photosBeforeDone: Boolean = false,
    val photosAfterDone: Boolean = false,
    val photoStepsExempt: Boolean = false,
    val jobsTotal: Double = 0.0,
    val partsTotal: Double = 0.0,
    val partsIncludedTotal: Double = 0.0,
    val total: Double = 0.0,
)
