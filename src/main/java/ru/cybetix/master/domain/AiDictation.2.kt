package ru.cybetix.master.domain

/** Распознанное из диктовки: работы и запчасти. */
data class AiDictation(
    val callId: String? = null,
    val jobs: List<AiWork> = emptyList(),
    val parts: List<AiPart> = emptyList(),
    val noParts: Boolean = false,
)
