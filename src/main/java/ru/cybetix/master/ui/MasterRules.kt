/*
 * Rules for the screen: which repairs count as active or as today's, and whether the employee is
 * staff, on shift or on break.
 */
package ru.cybetix.master.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import ru.cybetix.master.domain.Repair
import ru.cybetix.master.domain.ShiftStatus
import ru.cybetix.master.domain.isStaff

val activeStatuses = setOf("ACCEPTED", "DIAGNOSTICS", "IN_PROGRESS", "WAITING_PART")

/**
 * Needs an assignment for this employee that is neither removed nor finished. A null employeeId
 * matches only assignments whose employeeId is also null.
 */
fun Repair.activeFor(employeeId: String?) =
    status in activeStatuses && assignments.any { it.employeeId == employeeId && it.removedAt == null && it.finishedAt == null }

// True if any of the repair's dates falls on [today] in Moscow time; unparsable dates are skipped.
fun Repair.isToday(today: LocalDate = LocalDate.now(ZoneId.of("Europe/Moscow"))): Boolean =
    listOf(plannedVisitDate, customerExpectedAt, acceptedAt).any { raw ->
        runCatching {
            // A null date gives false for that entry. For example, 22:00 UTC falls on the next day
            // in Moscow, which is UTC+3.
            Instant.parse(raw ?: return@any false).atZone(ZoneId.of("Europe/Moscow")).toLocalDate() == today
        }.getOrDefault(false)
    }

val MasterState.staff: Boolean get() = employee?.isStaff() == true

/**
 * A null ShiftStatus reads as not on shift, and also as not on break.
 */
val ShiftStatus?.isOnShift: Boolean get() = this?.activeShift != null

val ShiftStatus?.isOnBreak: Boolean get() = this?.activeShift?.activeBreak != null
