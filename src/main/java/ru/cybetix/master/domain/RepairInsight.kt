package ru.cybetix.master.domain

/** Подсказка: похожие ремонты, обычные работы и запчасти, оценка времени. */
data class RepairInsight(
    val similarCount: Int = 0,
    val estimateHours: Int? = null,
    val usualWorks: List<InsightName> = emptyList(),
    val usualParts: List<InsightName> = emptyList(),
    val previous: List<InsightPrevious> = emptyList(),
)
