/*
 * Wraps the billing string in BillingBody for one repair part, then closes the reply unread.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.BillingBody

suspend fun RepairApi.setPartBilling(repairId: String, partId: String, billing: String) {
    partBilling(repairId, partId, BillingBody(billing)).close()
}
