/*
 * Loads every employee and keeps only those whose role equals "MASTER" exactly, case included.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.MasterLite

suspend fun mastersCall(api: RepairApi): List<MasterLite> {
    return api.employees().filter { it.role == "MASTER" }
}
