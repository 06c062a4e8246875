/*
 * Keeps the master app's whole screen state in one MutableStateFlow and sends every server call
 * through the repair repository. Most user actions go through run, which does nothing while
 * another action is busy, records the operation kind, clears the error field that kind owns, bumps
 * generation and launches the work. Owner actions and assistant requests use their own busy flags
 * instead. Reads can be cancelled by locking, changing tabs or closing a detail, but mutation,
 * branch, logout and login keep running. Loaders chain: loadOverview ends in loadList (and for
 * non-staff also loadNotifications), and writes reload the detail and overview afterwards.
 */
package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.domain.BikeLookup
import ru.cybetix.master.domain.CreateRepairBody
import ru.cybetix.master.domain.Dashboard
import ru.cybetix.master.domain.Employee
import ru.cybetix.master.domain.InternalWorkBody
import ru.cybetix.master.domain.Repair
import ru.cybetix.master.domain.RepairRepository
import ru.cybetix.master.domain.isStaff
import ru.cybetix.master.domain.photoKinds

/**
 * With startImmediately true and a stored session, construction already starts a refresh. Passing
 * false leaves the first load to a later resumeSession or refresh call.
 */
class MasterViewModel(
    val repository: RepairRepository,
    startImmediately: Boolean = true
) : ViewModel() {
    /**
     * Only authenticated is seeded, from hasSession as it is at construction; every other field
     * starts from the MasterState defaults.
     */
    internal val mutableState = MutableStateFlow(
        MasterState(authenticated = repository.hasSession)
    )
    val state: StateFlow<MasterState> = mutableState.asStateFlow()
    /**
     * Called by both login and loginAdmin after the repository returns the employee and before the
     * state is replaced.
     */
    var onPinLogin: (Employee) -> Unit = {}
    /** Колбэк, вызываемый перед logout. */
    var onBeforeLogout: suspend () -> Unit = {}
    /**
     * expired asks this callback first: returning true keeps the current state, while the default
     * false wipes it to a fresh MasterState that carries only the error message.
     */
    var onSessionRequired: () -> Boolean = { false }

    /**
     * Holds only the job from the latest run call. Assistant, owner, intake-insight and
     * photo-check jobs are launched separately, so pauseForLock, expired and cancelRead never
     * cancel them.
     */
    private var task: Job? = null
    // Bumped whenever work started earlier should no longer count as current.
    internal var generation = 0
    /**
     * The tab shown before the scanner (tab 2) was opened, so backFromScanner can return to it; it
     * is 0 until the scanner is first entered from another tab.
     */
    private var beforeScanner = 0

    init {
        // Without a session nothing loads, and the state stays unauthenticated until login or
        // resumeSession.
        if (startImmediately && repository.hasSession) {
            refresh()
        }
    }

    /**
     * Uses the same protected-operation list as cancelRead, but the caller is not told whether
     * anything was cancelled.
     */
    fun pauseForLock() {
        // These operations keep running while the app is locked.
        if (mutableState.value.operation in listOf("mutation", "branch", "logout", "login")) return
        // Bumping before the cancel means the cancelled job's captured generation no longer equals
        // the current one.
        generation++
        task?.cancel()
        mutableState.update {
            it.copy(
                busy = false,
                operation = null
            )
        }
    }

    /**
     * Restores authenticated without a new login when the repository still holds a session;
     * refresh then chooses detail, notifications or overview from the current state.
     */
    fun resumeSession() {
        if (!repository.hasSession) return
        mutableState.update { it.copy(authenticated = true) }
        refresh()
    }

    fun notify(message: String) {
        mutableState.update { it.copy(message = message) }
    }

    /**
     * The task is cancelled and generation bumped even when onSessionRequired keeps the state, so
     * no earlier job still counts as current.
     */
    fun expired(error: SessionExpired) {
        task?.cancel()
        generation++
        if (!onSessionRequired()) {
            // A full replacement drops the employee, lists and tab, and authenticated falls back
            // to its default.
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
        // A second call while busy is dropped, not queued; for example, pressing "more" while the
        // list is loading does nothing.
        if (mutableState.value.busy) return
        mutableState.update {
            // The general error is cleared only for overview, list, detail and login; scanError
            // only for scan; catalogError only for catalog. Other kinds such as mutation or
            // notifications leave earlier errors on screen.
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
        // generation is bumped after busy is set, and requested pins this run's number, which is
        // handed with kind to MasterViewModelRunBlock.
        generation++
        val requested = generation
        task = viewModelScope.launch {
            MasterViewModelRunBlock(action, this@MasterViewModel, requested, kind).run()
        }
    }

    /**
     * PIN login runs under kind "login", so lock and tab changes cannot cancel it midway.
     */
    fun login(pin: String) = run("login") {
        val employee = repository.login(pin)
        onPinLogin(employee)
        // busy stays true and operation switches to "overview", so the screen keeps showing a load
        // while loadOverview runs inside the same job.
        mutableState.update {
            // The same employee in the same branch keeps the current state;
            // anyone else starts from a fresh one.
            if (it.employee?.id == employee.id && it.employee.branch.id == employee.branch.id) {
                it.copy(authenticated = true, employee = employee, busy = true, operation = "overview")
            } else {
                MasterState(authenticated = true, employee = employee, busy = true, operation = "overview")
            }
        }
        loadOverview()
    }

    /**
     * Unlike PIN login, an admin login always starts from a fresh state, even for the same
     * employee.
     */
    fun loginAdmin(login: String, password: String) = run("login") {
        val employee = repository.loginAdmin(login, password)
        onPinLogin(employee)
        mutableState.value =
            MasterState(authenticated = true, employee = employee, busy = true, operation = "overview")
        loadOverview()
    }

    // Loads every page for each status, drops duplicates by id and sorts descending.
    private suspend fun activeRepairs(search: String? = null, statuses: Set<String> = activeStatuses): List<Repair> =
        statuses.flatMap { status ->
            val first = repository.repairs(search = search, status = status, page = 1)
            // Page 1 is fetched first to learn the page count, then pages 2..pages follow one
            // request at a time; when pages is 1 or less the range is empty. Three statuses with
            // two pages each make six requests.
            buildList {
                addAll(first.items)
                for (page in 2..first.pagination.pages) {
                    addAll(repository.repairs(search = search, status = status, page = page).items)
                }
            }
        }.distinctBy { it.id }
            .sortedWith(MasterViewModelActiveRepairsComparator<Repair>())

    /**
     * The branch is chosen by isStaff on a freshly fetched profile. Staff get a dashboard counted
     * locally and an emptied queue and shift, and notifications are not loaded for them. Others
     * get the server dashboard plus optional sections.
     */
    internal suspend fun loadOverview() {
        val e = repository.profile()
        if (e.isStaff()) {
            // Staff see every active repair; no activeFor filter applies.
            val active = activeRepairs()
            // As on the master path: an ordinary failure keeps the current value, cancellation and
            // an expired session propagate.
            val aiEnabled = try { repository.aiEnabled() } catch (err: CancellationException) { throw err } catch (err: SessionExpired) { throw err } catch (err: Exception) { mutableState.value.aiEnabled }
            mutableState.update {
                it.copy(
                    aiEnabled = aiEnabled,
                    employee = e,
                    dashboard = Dashboard(assigned = active.size, inProgress = active.count { it.status == "IN_PROGRESS" }),
                    homeRepairs = active,
                    overviewLoaded = true,
                    updatedAt = System.currentTimeMillis(),
                    queue = emptyList(),
                    shift = null,
                )
            }
            // Runs after the update, so loadList sees the employee just stored.
            loadList()
        } else {
        // Dashboard and active repairs have no fallback: any failure here aborts the whole
        // overview, and the later sections are never reached.
        val dash = repository.dashboard()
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
            mutableState.value.shift
        }
        val queue = try {
            repository.queue()
        } catch (err: CancellationException) {
            throw err
        } catch (err: SessionExpired) {
            throw err
        } catch (err: Exception) {
            mutableState.value.queue
        }
        val aiEnabled = try {
            repository.aiEnabled()
        } catch (err: CancellationException) {
            throw err
        } catch (err: SessionExpired) {
            throw err
        } catch (err: Exception) {
            mutableState.value.aiEnabled
        }
        // Earnings are fetched only for ELECTRICIAN; any other specialization gets null, which
        // clears earnings left from an earlier load.
        val earnings = if (e.specialization == "ELECTRICIAN") {
            try {
                repository.earnings()
            } catch (err: CancellationException) {
                throw err
            } catch (err: SessionExpired) {
                throw err
            } catch (err: Exception) {
                mutableState.value.earnings
            }
        } else {
            null
        }
        mutableState.update {
            it.copy(
                employee = e,
                dashboard = dash,
                homeRepairs = active,
                overviewLoaded = true,
                shift = shift,
                queue = queue,
                earnings = earnings,
                aiEnabled = aiEnabled,
                updatedAt = System.currentTimeMillis(),
            )
        }
        // A loadList failure propagates and skips notifications, while loadNotifications turns
        // ordinary failures into notificationsError itself.
        loadList()
        loadNotifications()
        }
    }

    /**
     * Fetches the profile only when none is stored; an existing employee is never refreshed here.
     */
    private suspend fun ensureProfile() {
        if (mutableState.value.employee != null) return
        val employee = repository.profile()
        mutableState.update { it.copy(employee = employee) }
    }

    private suspend fun loadList() {
        ensureProfile()
        // One snapshot is read, so filter, search and employee come from the same moment.
        val current = state.value
        if (current.filter in listOf("ASSIGNED", "TODAY", "IN_PROGRESS")) {
            // Активные фильтры собираются локально, без серверной пагинации
            val statuses = if (current.filter == "IN_PROGRESS") setOf("IN_PROGRESS") else activeStatuses
            // Non-staff keep only repairs that activeFor accepts for their id, and TODAY also
            // requires isToday. The result counts as a single page: page and pages are 1, so more
            // returns at once.
            val items = activeRepairs(current.search, statuses).filter { repair ->
                (current.employee?.isStaff() == true || repair.activeFor(current.employee?.id)) &&
                    (current.filter != "TODAY" || repair.isToday())
            }
            mutableState.update { it.copy(repairs = items, page = 1, pages = 1, total = items.size) }
            return
        }
        // Any other filter, including none, asks the server for page 1 and replaces the list
        // instead of appending.
        val page = repository.repairs(current.search, current.filter, 1)
        // Персоналу без поиска и фильтра дополнительно показываем внутренние работы
        val maintenance = if (current.employee?.isStaff() == true && current.search.isBlank() && current.filter == null) {
            // A failure gives null, and the update below then keeps the earlier maintenance list.
            runCatching { repository.internalWorks() }.getOrNull()
        } else {
            null
        }
        mutableState.update {
            it.copy(
                repairs = page.items,
                page = 1,
                pages = page.pagination.pages,
                total = page.pagination.total,
                maintenance = maintenance ?: it.maintenance,
            )
        }
    }

    /**
     * An ordinary failure only sets photosError, so the previously loaded photos stay in place.
     */
    private suspend fun loadPhotos(id: String) {
        try {
            val photos = repository.photos(id)
            mutableState.update { it.copy(photos = photos, photosError = null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            throw e
        } catch (e: Exception) {
            mutableState.update { it.copy(photosError = errorMessage(e)) }
        }
    }

    /**
     * Staff never load notifications; page 1 replaces the list, and later pages are merged.
     */
    private suspend fun loadNotifications(page: Int = 1) {
        if (state.value.employee?.isStaff() == true) return
        try {
            val result = repository.notifications(page)
            mutableState.update { current ->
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
            mutableState.update { it.copy(notificationsError = errorMessage(e)) }
        }
    }

    /**
     * Runs as "mutation", so lock and tab changes cannot cancel it.
     */
    fun shiftAction(kind: String) = run("mutation") {
        runShiftAction(kind)
    }

    /**
     * The success message is set before the reload, and runCatching swallows a reload failure, so
     * the message survives it.
     */
    fun takeFromQueue(id: String) = run("mutation") {
        repository.acceptQueued(id)
        mutableState.update { it.copy(message = "Ремонт взят в работу") }
        runCatching { loadOverview() }
    }

    /**
     * Loads the next notifications page.
     */
    fun moreNotifications(){

        // The next page is notificationPage + 1; nothing here checks it against notificationPages.
        run("notifications"){

            loadNotifications(
                state.value.notificationPage+1
            )
        }
    }
    /**
     * Reloads notifications from the first page.
     */
    fun refreshNotifications(){

        run("notifications"){

            loadNotifications()

        }
    }
    /**
     * Marks the notification read and reloads notifications from the first page.
     */
    fun markRead(id:String){

        // A failure in readNotification skips the reload.
        run("notifications"){

            repository.readNotification(id)

            loadNotifications()
        }
    }
    /**
     * Opens the repair linked to the notification, then marks it read.
     * A failure while marking it read keeps the opened repair and only reports an error.
     */
    fun openNotification(id:String){

        // Kind "detail" clears the general error before the fetch; ensureProfile comes first so
        // the screen has an employee.
        run("detail"){

            ensureProfile()

            val r=repository.notificationRepair(id)

            // Photos are cleared so data from the previously selected repair is not shown against
            // the new one.
            mutableState.update {
                it.copy(
                    selected=r,
                    detailId=r.id,
                    photos=emptyList()
                )
            }

            // Preview access loads no photos, so the cleared list stays empty.
            if(r.accessMode!="PREVIEW"){
                loadPhotos(r.id)
            }

            try{

                repository.readNotification(id)

                loadNotifications()

            }catch(e:SessionExpired){

                throw e

            }catch(e:CancellationException){

                throw e

            }catch(e:Exception){

                // Reported in the general error field; selected and detailId keep the opened
                // repair.
                mutableState.update {
                    it.copy(
                        error="Карточка открыта. Не удалось отметить уведомление прочитанным."
                    )
                }
            }
        }
    }

    /**
     * Loads the repair detail, through its QR token when the selected repair has one.
     * Photos and insight are skipped in preview mode; a failed insight load leaves it empty.
     */
    private suspend fun loadDetail(id:String){

        ensureProfile()

        // The token is used only when the selected repair has this same id. After open() selected
        // is null, so that path always fetches by id.
        val token=state.value.selected
            ?.takeIf{it.id==id}
            ?.qrAcceptToken

        val r=
            if(token==null)
                repository.repair(id)
            else
                repository.qr(token)

        mutableState.update {

            it.copy(

                selected=r,

                detailId=id
            )
        }

        if(r.accessMode!="PREVIEW"){
            loadPhotos(id)
        }

        // Preview mode and any insight failure both store null, replacing the insight of a repair
        // shown before.
        val insight = if(r.accessMode=="PREVIEW")
            null
        else
            runCatching{repository.repairInsight(id)}.getOrNull()

        mutableState.update {
            it.copy(insight=insight)
        }
    }

    /**
     * The kind is picked before the run starts: an open detail counts as "detail", anything else
     * as "overview". Inside, detail wins over tab 4, and tab 4 over the overview.
     */
    fun refresh() = run(if (state.value.detailId != null) "detail" else "overview") {
        if (!state.value.authenticated) return@run
        val id = state.value.detailId
        if (id != null) loadDetail(id) else if (state.value.tab == 4) loadNotifications() else loadOverview()
    }

    fun retry() {
        // On the list tab with no open detail, retry repeats the current search, which first
        // resets the list to page 0.
        if (state.value.tab == 1 && state.value.detailId == null) { search(state.value.search, state.value.filter); return }
        refresh()
    }

    // Cancels the running read; writes and session operations are never interrupted.
    private fun cancelRead(): Boolean {
        // Returns false for the protected operations, and the callers then do nothing at all; when
        // nothing is running it still returns true.
        if (state.value.operation in listOf("mutation", "branch", "logout", "login")) return false
        generation++
        task?.cancel()
        mutableState.update { it.copy(busy = false, operation = null) }
        return true
    }

    // Tabs: 1 = repairs, 2 = scanner, 4 = notifications.
    fun tab(tab: Int) { if (cancelRead()) { if (tab == 2 && state.value.tab != 2) beforeScanner = state.value.tab; mutableState.update { it.copy(selected = null, detailId = null, photos = emptyList(), tab = tab, error = null) }; if (tab != 2 && !state.value.overviewLoaded) refresh() else if (tab == 4) refreshNotifications() else if (tab == 1 && state.value.page == 0) run("list") { loadList() } } }
    /**
     * Goes through tab(), so it is ignored while a protected operation runs.
     */
    fun backFromScanner() = tab(beforeScanner)
    /**
     * Like tab(), closing is ignored while a protected operation runs, and the detail stays open.
     */
    fun closeDetail() { if (cancelRead()) mutableState.update { it.copy(detailId = null, selected = null, photos = emptyList(), error = null) } }
    /**
     * The busy check comes before the state change, so a busy view model keeps the old detail.
     * Setting selected to null makes loadDetail fetch by id, not by QR token.
     */
    fun open(id: String) { if (state.value.busy) return; mutableState.update { it.copy(selected = null, detailId = id, photos = emptyList(), error = null) }; run("detail") { loadDetail(id) } }

    fun scan(raw: String, success: () -> Unit = {}) = run("scan") {
        // A failed qr call leaves the state unchanged and success is not called; the error belongs
        // to scanError because of kind "scan".
        ensureProfile(); val repair = repository.qr(raw)
        mutableState.update { it.copy(selected = repair, detailId = repair.id, photos = emptyList(), error = null) }
        // success runs once the detail is in state, before the photos load.
        success(); if (repair.accessMode != "PREVIEW") loadPhotos(repair.id)
    }

    /**
     * The list is reset to page 0 and the tab set to 1 before loading, so tab() and retry can tell
     * that the list was reset.
     */
    fun search(text: String, filter: String?) { if (state.value.busy) return; mutableState.update { it.copy(repairs = emptyList(), page = 0, pages = 0, total = 0, search = text, filter = filter, tab = 1) }; run("list") { loadList() } }
    fun more() = run("list") {
        val current = state.value
        // Example: page 3 of 3 stops here; lists built locally have page and pages both 1 and stop
        // too.
        if (current.page >= current.pages) return@run
        val next = repository.repairs(current.search, current.filter, current.page + 1)
        // Page and pages come from the response, and items already shown are not repeated.
        mutableState.update { core -> core.copy(page = next.pagination.page, pages = next.pagination.pages, repairs = (core.repairs + next.items).distinctBy { it.id }) }
    }
    fun catalog(query: String, parts: Boolean) {
        if (state.value.busy) return
        // Old prices and stock are cleared only when the request will start, since a busy call
        // returns earlier.
        mutableState.update { it.copy(prices = emptyList(), stock = emptyList()) }
        run("catalog") {
            catalogRequest(parts, query)
        }
    }

    // Accepts by QR token when the repair has one, otherwise by id.
    fun acceptSelected() {
        // A missing selection makes mutate return before this action runs.
        mutate({ repair ->
            if (repair.qrAcceptToken != null) {
                repository.acceptQr(repair.qrAcceptToken)
            } else {
                repository.accept(repair.id)
            }
        })
    }

    // Runs the action on the selected repair, then reloads its detail and the overview.
    // A failed reload only changes the message, since the change itself was saved.
    fun mutate(action: suspend (Repair) -> Unit, success: (() -> Unit)? = null) {
        run("mutation") {
            // With no selected repair, neither the action nor success runs.
            val repair = state.value.selected ?: return@run
            action(repair)
            // success runs after the write and before the reloads, so it still fires when a reload
            // fails.
            success?.invoke()
            try {
                loadDetail(repair.id)
                // The detail reloads first and the overview second; a failure in either gives the
                // saved-but-not-refreshed message.
                loadOverview()
                mutableState.update { it.copy(message = "Сохранено в CybeTix") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: SessionExpired) {
                throw e
            } catch (e: Exception) {
                mutableState.update {
                    it.copy(
                        message = "Изменение сохранено. Не удалось обновить данные — нажмите «Обновить»."
                    )
                }
            }
        }
    }

    fun lookupBike(number: String) {
        // A blank number clears the result without a request, even while another action is busy.
        if (number.isBlank()) {
            mutableState.update { it.copy(lookup = null, lookupError = null) }
            return
        }
        run("lookup") {
            try {
                val lookup: BikeLookup = repository.lookupBike(number)
                mutableState.update { it.copy(lookup = lookup, lookupError = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: SessionExpired) {
                throw e
            } catch (e: Exception) {
                mutableState.update { it.copy(lookup = null, lookupError = errorMessage(e)) }
            }
        }
    }

    fun clearLookup() {
        mutableState.update { it.copy(lookup = null, lookupError = null) }
    }

    /**
     * Распознать номер и модель велосипеда по фото. Ошибка распознавания не прерывает
     * приём: её текст показывается рядом с фото, номер можно ввести вручную.
     * Если номер распознан, по нему сразу ищется велосипед.
     */
    fun readBikePhoto(jpeg: ByteArray) = run("bikephoto") {
        // Новое фото сбрасывает прошлый результат.
        mutableState.update {
            it.copy(
                bikeRead = null,
                bikeReadNote = null,
            )
        }
        // With AI off no request is made; only the manual-entry note is shown.
        if (!state.value.aiEnabled) {
            mutableState.update {
                it.copy(
                    bikeReadNote = "Фото сохранится вместе с ремонтом. Номер введите вручную.",
                )
            }
            return@run
        }
        try {
            val parsed = repository.aiBikePhoto(jpeg)
            // The "not found" note is chosen only when both number and model are null; either one
            // alone counts as recognised.
            val note = if (parsed.bikeNumber == null && parsed.bikeModel == null) {
                "Номер на фото не найден — введите его вручную"
            } else {
                "Распознано: проверьте номер и модель"
            }
            mutableState.update {
                it.copy(
                    bikeRead = parsed,
                    bikeReadNote = note,
                )
            }
            if (!parsed.bikeNumber.isNullOrBlank()) {
                // Неудачный поиск по номеру не считается ошибкой чтения фото.
                val lookup = runCatching { repository.lookupBike(parsed.bikeNumber) }.getOrNull()
                mutableState.update {
                    it.copy(
                        lookup = lookup,
                        lookupError = null,
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (expired: SessionExpired) {
            throw expired
        } catch (e: Exception) {
            // The error goes to bikeReadNote, which is shown next to the photo, rather than to the
            // general error field.
            mutableState.update {
                it.copy(bikeReadNote = errorMessage(e))
            }
        }
    }

    /** Сбросить результат чтения фото и подпись к нему. */
    fun clearBikeRead() {
        mutableState.update {
            it.copy(
                bikeRead = null,
                bikeReadNote = null,
            )
        }
    }

    fun createRepair(
        body: CreateRepairBody,
        photo: ByteArray?,
        success: () -> Unit = {},
    ) {
        run("mutation") {
            val created = repository.createRepair(body)
            val messages = mutableListOf<String>()
            // The photo is uploaded only after creation succeeds, as kind BEFORE_BIKE.
            if (photo != null) {
                try {
                    repository.upload(created.id, photo, "BEFORE_BIKE")
                } catch (t: CancellationException) {
                    throw t
                } catch (e: SessionExpired) {
                    throw e
                } catch (_: Exception) {
                    // Ремонт уже создан, поэтому ошибку фото только показываем пользователю.
                    messages += "фото не сохранилось, добавьте его в карточке"
                }
            }
            // A non-null result from printQr is added to the notice. With a failed photo and
            // number 12, message reads "Ремонт №12 создан; фото не сохранилось, добавьте его в
            // карточке".
            repository.printQr(created.id)?.let { messages += it }
            // Cached photos are cleared so the next screen loads them for the new card, not the
            // previously selected one.
            mutableState.update {
                it.copy(
                    selected = created,
                    detailId = created.id,
                    message = "Ремонт №" + created.repairNumber + " создан" +
                        messages.joinToString("") { message -> "; " + message },
                    photos = emptyList(),
                )
            }
            // success runs after the new card is in state; a failed overview reload afterwards is
            // swallowed.
            success()
            runCatching { loadOverview() }
        }
    }

    fun loadInternalChoices() {
        run("catalog") {
            val masters = repository.masters()
            // The server is queried with the DOP- prefix and the results are filtered again
            // case-insensitively; items with a null code are dropped.
            val dopItems = repository.prices("DOP-").filter {
                it.code?.startsWith("DOP-", ignoreCase = true) == true
            }
            mutableState.update { it.copy(masters = masters, dopWorks = dopItems) }
        }
    }

    fun createInternalWork(body: InternalWorkBody) {
        run("mutation") {
            val created = repository.createInternalWork(body)
            // A failed reload gives null, and the earlier maintenance list is kept.
            val refreshed = runCatching { repository.internalWorks() }.getOrNull()
            mutableState.update {
                it.copy(
                    maintenance = refreshed ?: it.maintenance,
                    message = "Записано: №" + body.bikeNumber + " — " +
                        created.joinToString { item -> item.name } +
                        (created.firstOrNull()?.master?.let { master -> " · " + master.fullName } ?: ""),
                )
            }
        }
    }

    // AI-помощник по выбранной карточке; повторный запрос не стартует, пока идёт текущий.
    fun assist(kind: String, text: String? = null) {
        // Without a selected repair nothing happens, and the id is captured before the request
        // starts.
        val id = state.value.selected?.id ?: return
        if (state.value.assistBusy) return
        mutableState.update {
            it.copy(
                assistKind = kind,
                assistBusy = true,
                assistError = null,
                assistWorks = null,
                assistDictation = null,
                assistTips = null,
                assistMessage = null,
            )
        }
        // This job is not kept in task, so locking or changing tabs does not cancel it.
        viewModelScope.launch {
            assistRequest(kind, id, text)
        }
    }

    fun closeAssist() = mutableState.update {
        it.copy(
            assistKind = null,
            assistError = null,
            assistWorks = null,
            assistDictation = null,
            assistTips = null,
            assistMessage = null,
        )
    }

    /**
     * Runs outside run, so it catches SessionExpired itself and hands it to expired. finally
     * clears assistBusy on every outcome, cancellation included.
     */
    fun readStory(text: String) {
        if (state.value.assistBusy) return
        mutableState.update { it.copy(assistKind = "story", assistBusy = true, assistError = null, story = null) }
        viewModelScope.launch {
            try {
                val intake = repository.aiIntake(text)
                // assistKind goes back to null on success, and the parsed result is kept in story
                // until storyApplied clears it.
                mutableState.update { it.copy(assistKind = null, story = intake) }
                // Acknowledge the call; a failure here must not hide the parsed intake.
                val callId = intake.callId
                if (callId != null) {
                    runCatching { repository.aiAccepted(callId, true) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: SessionExpired) {
                expired(e)
            } catch (e: Exception) {
                mutableState.update { it.copy(assistError = errorMessage(e)) }
            } finally {
                mutableState.update { it.copy(assistBusy = false) }
            }
        }
    }

    fun storyApplied() {
        mutableState.update { it.copy(story = null) }
    }

    fun closeStory() {
        mutableState.update { it.copy(assistKind = null, assistError = null) }
    }

    fun loadIntakeInsight(number: String, model: String) {
        // Too little input to look anything up: drop the stale insight.
        if (number.trim().length < 2 && model.trim().length < 3) {
            mutableState.update { it.copy(intakeInsight = null) }
            return
        }
        viewModelScope.launch {
            // Any failure stores null, so an earlier insight is not kept.
            val insight = runCatching { repository.intakeInsight(number.trim(), model.trim()) }.getOrNull()
            mutableState.update { it.copy(intakeInsight = insight) }
        }
    }

    /** Runs one owner action at a time; [kind] marks which one is in progress. */
    private fun owner(kind: String, work: suspend () -> Unit) {
        // ownerBusy holds the kind of the running action; a second owner call while one runs is
        // dropped. The job runs through MasterViewModelOwnerBlock.
        if (state.value.ownerBusy != null) return
        mutableState.update { it.copy(ownerBusy = kind, ownerError = null) }
        viewModelScope.launch {
            MasterViewModelOwnerBlock(work, this@MasterViewModel).run()
        }
    }

    fun loadOwnerWeek(days: Int) = owner("week") {
        val week = repository.ownerWeek(days)
        mutableState.update { it.copy(ownerWeek = week) }
    }

    fun ownerDigest(days: Int) = owner("digest") {
        val digest = repository.ownerDigest(days)
        mutableState.update { it.copy(ownerDigest = digest) }
    }

    fun ownerAsk(question: String) = owner("ask") {
        val answer = repository.aiAsk(question)
        mutableState.update { it.copy(ownerAnswer = answer) }
    }

    fun assistAccepted(callId: String?) {
        if (callId == null) return
        // Failures are ignored and nothing in the state changes.
        viewModelScope.launch { runCatching { repository.aiAccepted(callId, true) } }
    }

    // Runs the assistant check on the latest photo of this kind and warns when it finds problems.
    fun checkPhoto(repairId: String, kind: String) {
        // Only the last photo of the given kind is checked. A missing photo or a failed fetch or
        // check ends the job silently.
        viewModelScope.launch {
            val photo = runCatching { repository.photos(repairId) }.getOrNull()
                ?.lastOrNull { it.kind == kind } ?: return@launch
            val check = runCatching { repository.aiPhotoCheck(repairId, photo.id) }.getOrNull()
                ?: return@launch
            if (!check.ok) mutableState.update {
                val name = photoKinds.firstOrNull { item -> item.first == kind }?.second.orEmpty()
                // Example: no problems listed gives the text "качество низкое"; the name stays
                // empty when kind is not in photoKinds.
                it.copy(error = "Фото $name: ${check.problems.joinToString("; ").ifBlank { "качество низкое" }}. Лучше переснять.")
            }
        }
    }

    /**
     * After switching, the whole state is replaced with a fresh one on tab 3, so data from the old
     * branch is gone before the overview reloads.
     */
    fun branch(id: String) = run("branch") { repository.switchBranch(id); mutableState.update { MasterState(busy = true, tab = 3, authenticated = true, operation = "branch") }; loadOverview() }

    fun logout() {
        // onBeforeLogout runs before repository.logout; an exception from either still reaches the
        // run block after the reset below.
        run("logout") {
            try {
                onBeforeLogout()
                repository.logout()
            } finally {
                // Состояние сбрасывается и при ошибке выхода.
                mutableState.value = MasterState()
            }
        }
    }

    companion object {
        /**
         * modelClass is ignored: the factory always builds a MasterViewModel with startImmediately
         * left true.
         */
        fun factory(repository: RepairRepository) = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return MasterViewModel(repository) as T
            }
        }

        /**
         * Maps failures to user text: status 429 gets a fixed hint, other HTTP errors use the
         * body's message, IOException means no connection, and anything else uses the exception
         * message.
         */
        fun errorMessage(e: Exception): String = when (e) {
            is HttpException -> if (e.code() == 429) {
                "Слишком много запросов. Подождите минуту и повторите."
            } else {
                // The error body is parsed as JSON, and a message array is joined with line
                // breaks. A non-JSON body, a missing field or any parse failure gives "Ошибка
                // сервера" with the status code.
                runCatching {
                    // Показываем только поле `message` из тела ошибки.
                    val msg = e.response()?.errorBody()?.string().orEmpty()
                        .let { JsonParser.parseString(it).asJsonObject.get("message") }
                    if (msg != null && msg.isJsonArray) {
                        msg.asJsonArray.joinToString("\n") { it.asString }
                    } else {
                        msg?.asString
                    }
                }.getOrNull() ?: "Ошибка сервера (${e.code()})"
            }
            is IOException -> "Нет связи с CybeTix. Проверьте интернет и повторите."
            else -> e.message ?: "Не удалось выполнить действие"
        }
    }
}

/**
 * Plain value holder; quantity is kept as text, not as a number.
 */
data class CardDraft(val operationId: String, val type: String, val quantity: String)
