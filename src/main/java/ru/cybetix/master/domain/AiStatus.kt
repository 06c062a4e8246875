package ru.cybetix.master.domain

/** Доступность ИИ. */
data class AiStatus(val enabled: Boolean = false)
