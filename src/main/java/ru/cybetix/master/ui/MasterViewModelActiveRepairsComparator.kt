/*
 * Orders repairs by acceptedAt, most recently accepted first.
 */
package ru.cybetix.master.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

import ru.cybetix.master.domain.Repair

internal class MasterViewModelActiveRepairsComparator<T> : Comparator<Repair> {
    /**
     * The swapped arguments reverse the natural order, so a null acceptedAt sorts last.
     */
    override fun compare(a: Repair, b: Repair) = compareValues(b.acceptedAt, a.acceptedAt)
}
