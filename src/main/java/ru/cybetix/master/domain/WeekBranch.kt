/*
 * Holds weekly figures for one branch, with counts and amounts defaulting to zero, plus a before
 * field that defaults to an all-zero WeekShape.
 */
package ru.cybetix.master.domain

data class WeekBranch(
    val branch: String,
    val accepted: Int = 0,
    val issued: Int = 0,
    val revenue: Double = 0.0,
    val avgCheck: Double = 0.0,
    val repeatShare: Double = 0.0,
    val stale: Int = 0,
    val before: WeekShape = WeekShape(),
)
