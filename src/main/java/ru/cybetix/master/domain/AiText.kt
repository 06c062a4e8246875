package ru.cybetix.master.domain

/** Текстовый ответ ИИ. */
data class AiText(val text: String = "")
