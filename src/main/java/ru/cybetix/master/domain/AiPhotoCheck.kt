package ru.cybetix.master.domain

import ru.cybetix.master.domain.AiPhotoBody
import ru.cybetix.master.domain.AiPhotoCheck

/**
 * Identifies the photo to check by both repair id and photo id.
 */
suspend fun RepairApi.aiPhotoCheck(repairId: String, photoId: String): AiPhotoCheck =
    aiPhotoCheck(AiPhotoBody(repairId, photoId))
