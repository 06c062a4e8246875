/*
 * Describes a work shift by id and string start time; the end time and active break default to
 * null.
 */
package ru.cybetix.master.domain

data class Shift(
    val id: String,
    val startedAt: String,
    val endedAt: String? = null,
    val activeBreak: ShiftBreak? = null,
)
