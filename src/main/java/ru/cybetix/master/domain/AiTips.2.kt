package ru.cybetix.master.domain

/**
 * Подсказки мастеру: проверки и типичные неисправности.
 */
data class AiTips(
    val callId: String? = null,
    val checks: List<String> = emptyList(),
    val commonFaults: List<String> = emptyList(),
)
