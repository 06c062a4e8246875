package ru.cybetix.master.domain

import ru.cybetix.master.domain.AiDictation
import ru.cybetix.master.domain.AiDictationBody

/**
 * Packs the repair id and dictated text into one request body.
 */
suspend fun RepairApi.aiDictation(repairId: String, text: String): AiDictation =
    aiDictation(AiDictationBody(repairId, text))
