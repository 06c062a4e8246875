/*
 * Fetches the internal work rows from the API and returns the list unchanged.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.InternalWorkRow

suspend fun internalWorksCall(api: RepairApi): List<InternalWorkRow> {
    return api.internalWorks()
}
