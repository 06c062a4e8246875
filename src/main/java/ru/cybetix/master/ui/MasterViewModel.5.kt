package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.cybetix.master.domain.RepairRepository

class MasterViewModel(
    val repository: RepairRepository,
) : ViewModel() {
    internal val _state = MutableStateFlow(MasterState())
    val state: StateFlow<MasterState> = _state.asStateFlow()
    internal var generation = 0
    private var task: Job? = null
    private var beforeScanner = 0

    fun refresh() = run(if (state.value.detailId != null) "detail" else "overview") {
        if (!state.value.authenticated) return@run
        val id = state.value.detailId
        // Without an open detail, tab 4 reloads notifications and every other tab reloads the
        // overview.
        if (id != null) loadDetail(id) else if (state.value.tab == 4) loadNotifications() else loadOverview()
    }

    fun retry() {
        if (state.value.tab == 1 && state.value.detailId == null) { search(state.value.search, state.value.filter); return }
        refresh()
    }

    // Cancels the running read; writes and session operations are never interrupted.
    private fun cancelRead(): Boolean {
        // Session and write operations are left running; returning false tells callers not to
        // switch tabs or close the detail, so those actions do nothing while one is in progress.
        if (state.value.operation in listOf("mutation", "branch", "logout", "login")) return false
        // Bumping generation marks results from the cancelled read as stale.
        generation++
        task?.cancel()
        _state.update { it.copy(loading = false, operation = null) }
        return true
    }

    // Tabs: 1 = repairs, 2 = scanner, 4 = notifications.
    fun tab(tab: Int) { if (cancelRead()) { if (tab == 2 && state.value.tab != 2) beforeScanner = state.value.tab; _state.update { it.copy(detailLoading = false, detail = null, detailId = null, photos = emptyList(), tab = tab, error = null, recovery = null) }; if (tab != 2 && !state.value.overviewLoaded) refresh() else if (tab == 4) refreshNotifications() else if (tab == 1 && state.value.page == 0) run("list") { loadList() } } }
    fun backFromScanner() = tab(beforeScanner)
    fun closeDetail() { if (cancelRead()) _state.update { it.copy(detailId = null, detail = null, photos = emptyList(), error = null) } }
    fun open(id: String) { if (state.value.busy) return; _state.update { it.copy(detailLoading = false, detail = null, detailId = id, photos = emptyList(), detailError = null, cardDraft = null) }; run("detail") { loadDetail(id) } }

    fun scan(raw: String, success: () -> Unit = {}) = run("scan") {
        ensureProfile(); val repair = repository.qr(raw)
        _state.update { it.copy(detailLoading = false, detail = repair, detailId = repair.id, photos = emptyList(), detailError = null) }
        // Photos are loaded only when the repair is not in "PREVIEW" access mode.
        success(); if (repair.accessMode != "PREVIEW") loadPhotos(repair.id)
    }

    fun search(text: String, filter: String?) { if (state.value.busy) return; _state.update { it.copy(detailLoading = false, repairs = emptyList(), page = 0, pages = 0, total = 0, search = text, filter = filter, tab = 1) }; run("list") { loadList() } }
    fun more() = run("list") {
        val current = state.value
        // When page equals pages, there is nothing left to load; after a search reset both are 0,
        // so more() does nothing until the first page arrives.
        if (current.page >= current.pages) return@run
        val next = repository.repairs(current.search, current.filter, current.page + 1)
        // distinctBy keeps the first copy of an id, so rows that move between pages while paging
        // are not duplicated.
        _state.update { core -> core.copy(detailLoading = false, page = next.pagination.page, pages = next.pagination.pages, repairs = (core.repairs + next.items).distinctBy { it.id }) }
    }
    fun catalog(query: String, parts: Boolean) {
        if (state.value.busy) return
        _state.update { it.copy(catalog = emptyList(), parts = emptyList()) }
        run("catalog") {
            val response = repository.catalog(query, parts)
            _state.update {
                // When the response carries no separate parts list, parts are taken from items
                // whose kind is "PART".
                if (parts) it.copy(operation = null, parts = response.parts ?: response.items.filter { item -> item.kind == "PART" })
                else it.copy(operation = null, catalog = response.items)
            }
        }
    }
}

data class CardDraft(val operationId: String, val type: String, val quantity: String)
