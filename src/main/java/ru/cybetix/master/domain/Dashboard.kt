/*
 * Holds four counts (assigned, today, in progress and completed), each zero unless set.
 */
package ru.cybetix.master.domain

data class Dashboard(
    val assigned: Int = 0,
    val today: Int = 0,
    val inProgress: Int = 0,
    val completed: Int = 0,
)
