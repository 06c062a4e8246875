package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.domain.RepairRepository
import ru.cybetix.master.domain.isStaff

class MasterViewModel(
    val repository: RepairRepository,
) : ViewModel() {
    private val mutable = MutableStateFlow(MasterState())

    val state: StateFlow<MasterState> = mutable

    private suspend fun loadList() {
        ensureProfile()
        val current = state.value
        // Only these three filters are built from the full active list on the client, so paging is
        // pinned to a single page and the total equals the number of items kept after filtering.
        if (current.filter in listOf("ASSIGNED", "TODAY", "IN_PROGRESS")) {
            // Активные фильтры собираются локально, без серверной пагинации
            val statuses = if (current.filter == "IN_PROGRESS") setOf("IN_PROGRESS") else activeStatuses
            // Staff see every active repair, and others only those activeFor accepts for their own
            // id; TODAY further keeps only the repairs where isToday holds.
            val items = activeRepairs(current.search, statuses).filter { repair ->
                (current.employee?.let { isStaff(it) } == true || activeFor(repair, current.employee?.id)) &&
                    (current.filter != "TODAY" || isToday(repair))
            }
            mutable.update { it.copy(items = items, page = 1, pages = 1, total = items.size) }
            return
        }
        val page = repository.repairs(current.search, current.filter, 1)
        // Персоналу без поиска и фильтра дополнительно показываем внутренние работы
        val maintenance = if (current.employee?.let { isStaff(it) } == true && current.search.isBlank() && current.filter == null) {
            // A failure to load internal works must not fail the list, so on error the value
            // becomes null and the maintenance already held is kept.
            runCatching { repository.internalWorks() }.getOrNull()
        } else {
            null
        }
        mutable.update {
            it.copy(
                items = page.items,
                page = 1,
                pages = page.pagination.pages,
                total = page.pagination.total,
                maintenance = maintenance ?: it.maintenance,
            )
        }
    }

    private suspend fun loadPhotos(id: String) {
        try {
            val photos = repository.photos(id)
            mutable.update { it.copy(photos = photos, error = null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            throw e
        } catch (e: Exception) {
            mutable.update { it.copy(error = errorMessage(e)) }
        }
    }

    private suspend fun loadNotifications(page: Int = 1) {
        // Staff never load notifications, and their notification state stays as it was.
        if (state.value.employee?.let { isStaff(it) } == true) return
        try {
            val result = repository.notifications(page)
            mutable.update { current ->
                // Следующие страницы дописываются к уже загруженным без повторов
                val items = if (page == 1) {
                    result.items
                } else {
                    (current.notifications + result.items).distinctBy { it.id }
                }
                current.copy(
                    notifications = items,
                    unread = result.unread,
                    pushEnabled = result.pushEnabled,
                    notificationPage = result.pagination.page,
                    notificationPages = result.pagination.pages,
                    notificationsError = null,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            throw e
        } catch (e: Exception) {
            mutable.update { it.copy(notificationsError = errorMessage(e)) }
        }
    }

    fun shiftAction(kind: String) = run("mutation") {
        repository.shiftAction(kind)
        loadOverview()
    }

    fun takeFromQueue(id: String) = run("mutation") {
        repository.acceptQueued(id)
        mutable.update { it.copy(message = "Ремонт взят в работу") }
        // Acceptance has already succeeded, so a failed refresh is ignored and the success message
        // stays.
        runCatching { loadOverview() }
    }
}
