/*
 * Asks the API to check one photo of a repair and returns whether it passed, along with any
 * problems found.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.AiPhotoBody
import ru.cybetix.master.domain.AiPhotoCheck

/** Результат проверки фото. */
data class AiPhotoCheck(
    val callId: String? = null,
    val ok: Boolean = true,
    val problems: List<String> = emptyList(),
)

/**
 * Built without them, ok is true and problems is empty.
 */
suspend fun RepairApi.aiPhotoCheck(repairId: String, photoId: String): AiPhotoCheck =
    aiPhotoCheck(AiPhotoBody(repairId, photoId))
