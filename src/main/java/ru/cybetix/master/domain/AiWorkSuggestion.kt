package ru.cybetix.master.domain

/**
 * Черновик предложенных ИИ работ и запчастей.
 */
data class AiWorkSuggestion(
    val callId: String? = null,
    val works: List<AiWork> = emptyList(),
    val parts: List<AiPart> = emptyList(),
    val notes: String? = null,
)
