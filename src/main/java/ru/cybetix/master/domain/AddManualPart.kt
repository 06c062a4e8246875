/*
 * Posts a ManualPartBody for id built from the given fields, with billing possibly null, and
 * closes the response.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.ManualPartBody

suspend fun addManualPart(api: RepairApi, id: String, name: String, price: Double, quantity: Double, key: String, billing: String?) =
    api.manualPart(id, ManualPartBody(name, price, quantity, key, billing)).close()
