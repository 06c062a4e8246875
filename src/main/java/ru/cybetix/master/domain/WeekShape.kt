/*
 * Groups weekly counts and Double figures, each defaulting to zero, so WeekShape() is all zeros.
 */
package ru.cybetix.master.domain

data class WeekShape(
    val accepted: Int = 0,
    val issued: Int = 0,
    val revenue: Double = 0.0,
    val avgCheck: Double = 0.0,
    val repeatShare: Double = 0.0,
)
