/*
 * Like addManualPart, but sends a stockId in place of name and price.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.PartBody

suspend fun addPart(api: RepairApi, id: String, stockId: String, quantity: Double, key: String, billing: String?) =
    api.part(id, PartBody(stockId, quantity, key, billing)).close()
