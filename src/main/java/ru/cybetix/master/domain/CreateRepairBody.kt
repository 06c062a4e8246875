/*
 * Describes a new repair: whether the bike is the company's, the issue text, and optional bike and
 * customer details.
 */
package ru.cybetix.master.domain

data class CreateRepairBody(
    val isCompanyBike: Boolean,
    val issueDescription: String,
    val bikeNumber: String? = null,
    val bikeModel: String? = null,
    val customerName: String? = null,
    val customerPhone: String? = null,
    val requiredSpecialization: String = "UNIVERSAL",
)
