package ru.cybetix.master.domain

/**
 * Defaults give a seven-day span with no branches.
 */
data class OwnerWeek(val days: Int = 7, val branches: List<WeekBranch> = emptyList())
