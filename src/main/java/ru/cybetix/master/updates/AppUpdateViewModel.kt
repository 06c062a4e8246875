/*
 * Drives an in-app update: it asks a backend for a newer release, tracks its download and opens
 * the Android installer. All UI state goes out through one StateFlow. check and poll share a
 * mutex, so a progress refresh cannot run in the middle of a check. watch runs one check and then
 * polls every second until its coroutine is cancelled. permissionReturned only resumes an install
 * after install itself sent the user to the settings screen.
 */
package ru.cybetix.master.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.cybetix.master.updates.UpdatePhase.CHECKING
import ru.cybetix.master.updates.UpdatePhase.CURRENT
import ru.cybetix.master.updates.UpdatePhase.DOWNLOADING
import ru.cybetix.master.updates.UpdatePhase.ERROR
import ru.cybetix.master.updates.UpdatePhase.READY
import ru.cybetix.master.updates.UpdatePhase.VERIFYING

class AppUpdateViewModel(
    private val backend: UpdateBackend,
    private val now: () -> Long = System::currentTimeMillis,
) : ViewModel() {
    private val mutable = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = mutable
    /**
     * Time the last check got past the throttle; null lets the next automatic check run at once.
     */
    private var checkedAt: Long? = null
    /**
     * Set only just before opening the unknown-sources settings, so permissionReturned acts once
     * per trip there.
     */
    private var returningFromPermission = false
    private val lock = Mutex()

    suspend fun watch() {
        check()
        while (true) {
            poll()
            delay(1_000)
        }
    }

    fun checkNow() {
        viewModelScope.launch { check(force = true) }
    }

    fun later() = mutable.update { it.copy(showPrompt = false) }

    suspend fun check(force: Boolean = false): Unit = lock.withLock {
        // While the installer is being opened, a check must not overwrite VERIFYING.
        if (state.value.phase == VERIFYING) return@withLock
        try {
            val pending = backend.pending()
            // A pending download is resumed unless a forced check follows an error; in that case
            // it is discarded below and a fresh check starts.
            if (pending != null && !(force && state.value.phase == ERROR)) {
                refreshProgress()
                return@withLock
            }
            // Automatic checks are throttled to once per 15 minutes.
            if (!force) checkedAt?.let {
                val elapsed = now() - it
                // Example: with the last check at 0 ms, a check at 899_999 ms is skipped and one
                // at 900_000 ms runs; a negative elapsed time also runs.
                if (elapsed in 0..(15 * 60_000L - 1)) return@withLock
            }
            // The stamp is set before the network call, so a failed latest() still throttles the
            // next automatic check.
            checkedAt = now()
            if (pending != null) backend.discard()
            mutable.value = UpdateState(CHECKING)
            val release = backend.latest()
            if (release.versionCode <= backend.installedVersion) {
                mutable.value = UpdateState(CURRENT, message = "Установлена последняя версия")
                return@withLock
            }
            if (release.minSdk > backend.sdk) {
                mutable.value = UpdateState(ERROR, message = "Новая версия требует более новой версии Android.")
                return@withLock
            }
            backend.enqueue(release)
            mutable.value = UpdateState(DOWNLOADING, release)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            mutable.value = UpdateState(ERROR, message = "Не удалось проверить обновление. Проверьте интернет и повторите.")
        }
    }

    suspend fun poll(): Unit = lock.withLock {
        // Only phases where a download may still be moving are refreshed; READY, ERROR and
        // VERIFYING wait for the user.
        if (state.value.phase !in listOf(READY, ERROR, VERIFYING)) {
            try {
                refreshProgress()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                mutable.update { updateState -> updateState.copy(phase = ERROR, message = "Не удалось проверить загрузку. Повторите её.") }
            }
        }
    }

    private suspend fun refreshProgress() {
        // showPrompt is carried over so a prompt hidden by later stays hidden; a null progress
        // leaves the state unchanged.
        backend.progress()?.let { mutable.value = it.copy(showPrompt = state.value.showPrompt) }
    }

    fun permissionReturned(context: Context) {
        if (!returningFromPermission) return
        returningFromPermission = false
        if (context.packageManager.canRequestPackageInstalls()) install(context) else {
            mutable.update { it.copy(message = "Чтобы установить обновление, разрешите установку из CybeTix.") }
        }
    }

    fun install(context: Context) {
        // With any other backend, or outside READY, the call does nothing.
        if (state.value.phase != READY || backend !is AndroidUpdateBackend) return
        if (!context.packageManager.canRequestPackageInstalls()) {
            try {
                returningFromPermission = true
                context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
            } catch (e: Exception) {
                returningFromPermission = false
                mutable.update { updateState -> updateState.copy(message = "Разрешите установку из CybeTix в настройках Android и повторите.") }
            }
            return
        }
        // VERIFYING makes check and poll skip their work until the launch below settles.
        mutable.update { it.copy(phase = VERIFYING, message = null) }
        viewModelScope.launch {
            try {
                context.startActivity(backend.installIntent())
                // Going back to READY lets the user press install again if they cancelled the
                // system dialog.
                mutable.update {
                    it.copy(
                        phase = READY,
                        showPrompt = false,
                        message = "Подтвердите обновление в окне Android. Если отменили — нажмите «Установить» ещё раз.",
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (failure: Exception) {
                // The exception's own message is shown when it has one.
                mutable.update { it.copy(phase = ERROR, message = failure.message ?: "Не удалось открыть установку. Повторите загрузку.") }
            }
        }
    }
}
