/*
 * Function object that maps a PriceItem to its id string.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.PriceItem

internal object PriceItemIdGetter : (PriceItem) -> String {
    override fun invoke(item: PriceItem): String = item.id
}
