package ru.cybetix.master.data

import ru.cybetix.master.domain.RepairPage

// «HISTORY» не передаётся как статус, а превращается в отдельный флаг запроса.
suspend fun RepairApi.loadRepairs(search: String?, status: String?, page: Int): RepairPage {
    // A blank or whitespace-only search is sent as null, so no filter applies.
    val query = search?.takeIf { it.isNotBlank() }
    val statusArg = status?.takeIf { it != "HISTORY" }
    // Any status other than HISTORY leaves the done flag null rather than false.
    val doneArg = if (status == "HISTORY") true else null
    return repairs(query, statusArg, page, doneArg)
}
