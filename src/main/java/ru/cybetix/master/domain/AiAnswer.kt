package ru.cybetix.master.domain

/** Табличный ответ: заголовок и строки. */
data class AiAnswer(val title: String = "", val rows: List<AiAnswerRow> = emptyList())
