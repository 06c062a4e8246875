/*
 * Adapts a per-repair content-type function into an index lookup over a fixed repair list.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.Repair

class DashboardItemsContentType(
    private val contentType: (Repair) -> Any?,
    private val items: List<Repair>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
