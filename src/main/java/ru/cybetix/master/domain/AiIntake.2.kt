package ru.cybetix.master.domain

/**
 * Only issueDescription and requiredSpecialization are non-null, defaulting to "" and "UNIVERSAL".
 */
data class AiIntake(
    val bikeModel: String? = null,
    val bikeNumber: String? = null,
    val issueDescription: String = "",
    val requiredSpecialization: String = "UNIVERSAL",
    val isCompanyBike: Boolean? = null,
    val urgency: String? = null,
    val callId: String? = null,
)
