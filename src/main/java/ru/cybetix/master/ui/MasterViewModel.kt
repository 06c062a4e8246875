package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.domain.Employee
import ru.cybetix.master.domain.Repair
import ru.cybetix.master.domain.RepairRepository

class MasterViewModel(
    val repository: RepairRepository,
    startImmediately: Boolean = true
) : ViewModel() {
    private val mutableState = MutableStateFlow(
        MasterState(authenticated = repository.hasSession)
    )
    val state: StateFlow<MasterState> = mutableState.asStateFlow()
    var onPinLogin: (Employee) -> Unit = {}
    var onBeforeLogout: suspend () -> Unit = {}
    var onSessionRequired: () -> Boolean = { false }

    private var task: Job? = null
    // Bumped whenever work started earlier should no longer count as current.
    private var generation = 0
    private var beforeScanner = 0

    init {
        // Without a stored session the first screen stays unauthenticated and nothing is loaded
        // until login.
        if (startImmediately && repository.hasSession) {
            refresh()
        }
    }

    fun pauseForLock() {
        // These operations keep running while the app is locked.
        if (mutableState.value.operation in listOf("mutation", "branch", "logout", "login")) return
        generation++
        task?.cancel()
        mutableState.update {
            it.copy(
                busy = false,
                operation = null
            )
        }
    }

    fun resumeSession() {
        if (!repository.hasSession) return
        mutableState.update { it.copy(authenticated = true) }
        refresh()
    }

    fun notify(message: String) {
        mutableState.update { it.copy(message = message) }
    }

    fun expired(error: SessionExpired) {
        task?.cancel()
        generation++
        if (!onSessionRequired()) {
            mutableState.value = MasterState(message = error.message)
        }
    }

    fun dismissMessage() {
        mutableState.update { it.copy(message = null) }
    }

    fun clearScanError() = mutableState.update { it.copy(scanError = null) }

    private fun run(
        kind: String,
        action: suspend () -> Unit
    ) {
        // A second request while busy is dropped, not queued; callers get no signal that it was
        // ignored.
        if (mutableState.value.busy) return
        mutableState.update {
            // Loading kinds clear the general error on start; other kinds keep it visible until
            // they fail themselves.
            val sessionPreviousMessage =
                if (listOf("overview", "list", "detail", "login").contains(kind)) null else it.error
            val scannerPreviousMessage = if (kind == "scan") null else it.scanError
            val catalogPreviousMessage = if (kind == "catalog") null else it.catalogError
            it.copy(
                busy = true,
                operation = kind,
                error = sessionPreviousMessage,
                scanError = scannerPreviousMessage,
                catalogError = catalogPreviousMessage
            )
        }
        generation++
        val requested = generation
        // The id is captured before launch so later callbacks can tell whether this work is still
        // current; pauseForLock, expired or a newer run bump generation and make this block's
        // error and busy updates no-ops.
        task = viewModelScope.launch {
            try {
                action()
            } catch (session: SessionExpired) {
                if (generation == requested) expired(session)
            } catch (exception: Throwable) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of reporting
                // it as an error message.
                if (exception is CancellationException) throw exception
                if (generation == requested) {
                    mutableState.update {
                        if (kind == "catalog") {
                            it.copy(catalogError = exception.message)
                        } else {
                            it.copy(error = exception.message)
                        }
                    }
                }
            } finally {
                // Only the current generation clears busy; a superseded run must not unlock the
                // state that newer work or a reset now owns.
                if (generation == requested) {
                    mutableState.update {
                        it.copy(busy = false, operation = null)
                    }
                }
            }
        }
    }

    fun login(pin: String) = run("login") {
        val employee = repository.login(pin)
        onPinLogin(employee)
        mutableState.update {
            // The same employee in the same branch keeps the current state;
            // anyone else starts from a fresh one.
            if (it.employee?.id == employee.id && it.employee.branch.id == employee.branch.id) {
                // busy stays true with operation "overview" because loadOverview runs inside this
                // same job, and the finally block clears both only when it ends.
                it.copy(authenticated = true, employee = employee, busy = true, operation = "overview")
            } else {
                MasterState(authenticated = true, employee = employee, busy = true, operation = "overview")
            }
        }
        loadOverview()
    }

    fun loginAdmin(login: String, password: String) = run("login") {
        val employee = repository.loginAdmin(login, password)
        onPinLogin(employee)
        mutableState.value =
            MasterState(authenticated = true, employee = employee, busy = true, operation = "overview")
        loadOverview()
    }

    // Loads every page for each status, drops duplicates by id and sorts descending.
    private suspend fun activeRepairs(branchId: String, statuses: Set<String>): List<Repair> =
        statuses.flatMap { status ->
            val first = repository.repairs(branchId = branchId, status = status, page = 1)
            buildList {
                addAll(first.items)
                // pages below 2 make this range empty, so only the first page is used.
                for (page in 2..first.pagination.pages) {
                    addAll(repository.repairs(branchId = branchId, status = status, page = page).items)
                }
            }
        }.distinctBy { it.id }
            .sortedByDescending { it.id }
}
