/*
 * Adapts a per-repair key function into an index lookup over a fixed list.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.Repair

class DashboardItemsKey(
    private val key: (Repair) -> Any,
    private val items: List<Repair>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
