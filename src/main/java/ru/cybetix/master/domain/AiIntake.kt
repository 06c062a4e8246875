/*
 * Turns a free-text story into structured fields for starting a repair.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.AiIntake
import ru.cybetix.master.domain.AiStoryBody

/**
 * Specialization falls back to UNIVERSAL and the description to empty; every other field defaults
 * to null.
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

/**
 * This call takes no repair id, only the text wrapped in AiStoryBody.
 */
suspend fun RepairApi.aiIntake(text: String): AiIntake =
    aiIntake(AiStoryBody(text))
