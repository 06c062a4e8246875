package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.domain.Dashboard
import ru.cybetix.master.domain.RepairRepository
import ru.cybetix.master.domain.isStaff

class MasterViewModel : ViewModel() {
    private val repository = RepairRepository()

    private val _state = MutableStateFlow(MasterState(loading = true))
    val state: StateFlow<MasterState> = _state

    internal suspend fun loadOverview() {
        val e = repository.profile()
        // Staff take a separate path: no repository.dashboard() call, the dashboard is built from
        // the unfiltered active repairs, queue and shift are cleared, and notifications are not
        // loaded.
        if (e.isStaff) {
            val active = activeRepairs()
            _state.update {
                it.copy(
                    employee = e,
                    dashboard = Dashboard(completedSmsWeek = active.size, queued = active.count { it.status == "IN_PROGRESS" }),
                    myRepairs = active,
                    loaded = true,
                    lastUpdatedAt = System.currentTimeMillis(),
                    queue = emptyList(),
                    shift = null,
                )
            }
            loadList()
        } else {
        val dash = repository.dashboard()
        // The filter uses the profile fetched just above, so the list reflects the current
        // employee even if the stored one differs.
        val active = activeRepairs().filter { it.activeFor(e.id) }
        // Optional sections fall back to the current state on ordinary failures;
        // cancellation and an expired session still propagate.
        val shift = try {
            repository.shift()
        } catch (err: CancellationException) {
            throw err
        } catch (err: SessionExpired) {
            throw err
        } catch (err: Exception) {
            // On an ordinary failure the previous value is kept, so a failed refresh never blanks
            // a section that was already loaded.
            _state.value.shift
        }
        val queue = try {
            repository.queue()
        } catch (err: CancellationException) {
            throw err
        } catch (err: SessionExpired) {
            throw err
        } catch (err: Exception) {
            _state.value.queue
        }
        val aiEnabled = try {
            repository.aiEnabled()
        } catch (err: CancellationException) {
            throw err
        } catch (err: SessionExpired) {
            throw err
        } catch (err: Exception) {
            _state.value.aiEnabled
        }
        // Earnings are fetched only for the ELECTRICIAN specialization; for everyone else the
        // field is cleared to null rather than kept from the previous state.
        val earnings = if (e.specialization == "ELECTRICIAN") {
            try {
                repository.earnings()
            } catch (err: CancellationException) {
                throw err
            } catch (err: SessionExpired) {
                throw err
            } catch (err: Exception) {
                _state.value.earnings
            }
        } else {
            null
        }
        // Every section is written in one update, so collectors never see a mix of new and old
        // sections from this load.
        _state.update {
            it.copy(
                employee = e,
                dashboard = dash,
                myRepairs = active,
                loaded = true,
                shift = shift,
                queue = queue,
                earnings = earnings,
                aiEnabled = aiEnabled,
                lastUpdatedAt = System.currentTimeMillis(),
            )
        }
        loadList()
        loadNotifications()
        }
    }

    private suspend fun ensureProfile() {
        // A profile already in state is never refetched here.
        if (_state.value.employee != null) return
        val employee = repository.profile()
        _state.update { it.copy(employee = employee) }
    }

}
