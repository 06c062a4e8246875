/*
 * Fetches the dashboard through the repair API and returns it unchanged.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.Dashboard

suspend fun dashboardCall(api: RepairApi): Dashboard {
    return api.dashboard()
}
