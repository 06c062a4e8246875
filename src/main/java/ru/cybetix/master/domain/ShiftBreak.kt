/*
 * Records a break by string start time, with an end time that defaults to null.
 */
package ru.cybetix.master.domain

data class ShiftBreak(
    val startedAt: String,
    val endedAt: String? = null,
)
