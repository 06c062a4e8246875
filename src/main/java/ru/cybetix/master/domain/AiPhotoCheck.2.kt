package ru.cybetix.master.domain

/** Результат проверки фото. */
data class AiPhotoCheck(
    val callId: String? = null,
    val ok: Boolean = true,
    val problems: List<String> = emptyList(),
)
