/*
 * Pairs an optional current shift with an optional auto-close time string, both null by default.
 */
package ru.cybetix.master.domain

data class ShiftStatus(
    val activeShift: Shift? = null,
    val autoCloseAt: String? = null,
)
