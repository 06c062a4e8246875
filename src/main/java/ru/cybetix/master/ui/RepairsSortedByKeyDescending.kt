package ru.cybetix.master.ui

import kotlin.comparisons.compareValues

// Orders pairs by their string key, largest first.
internal class RepairsSortedByKeyDescending<T> : Comparator<T> {
    /**
     * Arguments are swapped for descending order; a non-Pair element or a non-String first throws
     * a ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Pair<*, *>).first as String, (a as Pair<*, *>).first as String)
}
