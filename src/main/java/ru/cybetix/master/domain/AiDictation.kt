/*
 * Sends dictated text for a repair and returns the recognised jobs and parts, plus a noParts flag.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.AiDictation
import ru.cybetix.master.domain.AiDictationBody

/** Распознанное из диктовки: работы и запчасти. */
data class AiDictation(
    val callId: String? = null,
    val jobs: List<AiWork> = emptyList(),
    val parts: List<AiPart> = emptyList(),
    val noParts: Boolean = false,
)

/**
 * The text goes with the repair id in AiDictationBody; both lists default to empty and noParts to
 * false.
 */
suspend fun RepairApi.aiDictation(repairId: String, text: String): AiDictation =
    aiDictation(AiDictationBody(repairId, text))
