/*
 * Orders repairs only by whether their status is IN_PROGRESS.
 */
package ru.cybetix.master.ui

import java.util.Comparator

import ru.cybetix.master.domain.Repair

// Repairs in progress come first
class DashboardRepairOrder<T> : Comparator<Repair> {
    /**
     * IN_PROGRESS ranks 0 and any other status ranks 1, so two repairs of equal rank compare as 0
     * and a stable sort keeps their order.
     */
    override fun compare(a: Repair, b: Repair): Int =
        compareValues(if (a.status == "IN_PROGRESS") 0 else 1, if (b.status == "IN_PROGRESS") 0 else 1)
}
