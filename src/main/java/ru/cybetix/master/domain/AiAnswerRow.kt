package ru.cybetix.master.domain

/** Строка табличного ответа ИИ: подпись и значение. */
data class AiAnswerRow(val label: String, val value: String)
