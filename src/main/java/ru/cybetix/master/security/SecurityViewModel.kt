/*
 * Gates app access behind a lock that opens either through a PIN login or through a keystore
 * signature the server accepts, and publishes the result as a SecurityState flow. A persisted
 * binding ties a keystore key id to one employee. requestBiometric gets a server challenge and
 * bumps promptRequests so the UI opens a prompt with promptSignature. signed then signs the
 * challenge payload and sends the proof to register or to authenticate. The epoch counter, raised
 * by lock and usePin, lets coroutines already in flight drop results that arrive after the user
 * moved on, and init wires callbacks from the repository and MasterViewModel back into this lock.
 */
package ru.cybetix.master.security

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Base64

import androidx.biometric.BiometricManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.io.IOException
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import retrofit2.HttpException

import ru.cybetix.master.data.NetworkRepairRepository
import ru.cybetix.master.domain.Employee
import ru.cybetix.master.notifications.PushDevices
import ru.cybetix.master.ui.MasterViewModel

class SecurityViewModel(
    private val context: Context,
    private val repo: NetworkRepairRepository,
    private val master: MasterViewModel
) : ViewModel() {
    private val store = BindingStore(context)
    private val keys = BiometricKeys(context)
    /**
     * Null means no binding; confirmed false means a key was created but the server has not yet
     * accepted it.
     */
    private var binding = store.read()
    /**
     * Locked when any binding exists, or when a non-staff session exists without one; only the
     * second case starts on the PIN screen, e.g. an unconfirmed binding gives enabled=false,
     * locked=true, pin=false.
     */
    private val mutable = MutableStateFlow(SecurityState(
        enabled = binding?.confirmed == true,
        locked = binding != null || repo.hasSession && !repo.staffSession,
        pin = binding == null && repo.hasSession && !repo.staffSession,
        deviceName = binding?.name
    ))
    val state = mutable.asStateFlow()
    /**
     * Elapsed realtime is monotonic, so changing the wall clock does not shift the lock timing.
     */
    val clock = AppLockClock { SystemClock.elapsedRealtime() }
    /**
     * Set by requestBiometric and consumed once by signed or cleared on any prompt failure.
     */
    private var challenge: DeviceChallenge? = null
    /**
     * The exact Signature instance handed to the prompt; signed accepts only this same instance
     * back.
     */
    var promptSignature: Signature? = null
        private set
    var promptStarted = false
        private set
    /**
     * Chooses between registerBiometric and biometricAuthenticate inside signed.
     */
    private var registration = false
    /**
     * Coroutines capture this before suspending and discard their result if it changed meanwhile.
     */
    private var epoch = 0
    private var task: Job? = null
    /**
     * Counts prompt requests; incrementing gives every request a new value, since a StateFlow does
     * not emit a value equal to its current one.
     */
    private val promptMutable = MutableStateFlow(0)
    val promptRequests = promptMutable.asStateFlow()

    init {
        // The repository refuses access while the lock is up.
        repo.accessAllowed = { !state.value.locked }
        master.onPinLogin = { pinUnlocked(it) }
        // With a binding the session loss is handled locally by locking and returns true; without
        // one it returns false.
        master.onSessionRequired = {
            if (binding != null) {
                lock()
                true
            } else false
        }
        // Before sign-out the binding is removed and queued, the push identity cleared and the
        // state reset to SecurityState defaults.
        master.onBeforeLogout = {
            // The server stops sending this device pushes; a failure here does not stop the sign-out.
            runCatching { repo.unregisterDevice(PushDevices.deviceId(context)) }
            removeBinding()
            PushDevices.identity(context, null)
            mutable.value = SecurityState()
        }
        // removeBinding also schedules this worker after queueing a binding.
        RevocationWorker.schedule(context)
        // Only an unlocked start without a binding resumes the session at once; otherwise it waits
        // for an unlock.
        if (binding == null && !state.value.locked) master.resumeSession()
    }

    fun background() = clock.background()

    fun resume() {
        // Locks only when the clock reports the resume as due, the master session is authenticated
        // and the session is not a staff one.
        if (clock.resume() && master.state.value.authenticated && !repo.staffSession) lock()
    }

    fun lock() {
        // Bumping the epoch and cancelling the task stop any challenge or proof in flight from
        // unlocking after this call.
        epoch++
        task?.cancel()
        challenge = null
        promptSignature = null
        promptStarted = false
        master.pauseForLock()
        mutable.update {
            it.copy(
                locked = true,
                pin = binding == null,
                busy = false,
                offer = false,
                message = null,
                managing = false
            )
        }
    }

    fun usePin() {
        // An unconfirmed binding is dropped only while unlocked, where it can only be an abandoned
        // enrolment.
        if (binding?.confirmed == false && !state.value.locked) removeBinding()
        epoch++
        task?.cancel()
        challenge = null
        promptSignature = null
        promptStarted = false
        mutable.update { it.copy(pin = true, busy = false, message = null) }
    }

    /**
     * With a master session the PIN is checked by a login, whose onPinLogin unlocks through
     * pinUnlocked. Without one the lock is lifted so the login screen takes over.
     */
    fun unlockWithPin(pin: String) {
        if (master.state.value.authenticated) master.login(pin)
        else mutable.update { it.copy(locked = false, message = null) }
    }

    internal fun pinUnlocked(employee: Employee) {
        // The binding survives only if it is confirmed and belongs to this employee, e.g. a
        // binding for employee 7 is removed when employee 9 logs in.
        if (binding?.employeeId != employee.id || binding?.confirmed != true) removeBinding()
        // The enrolment offer appears once per employee, only for the MASTER role, with no binding
        // and usable biometrics.
        val offer = employee.role == "MASTER" && binding == null && !store.wasOffered(employee.id) &&
            keys.availability() == BiometricManager.BIOMETRIC_SUCCESS
        if (offer) store.markOffered(employee.id)
        PushDevices.identity(context, employee.id)
        mutable.update {
            it.copy(
                enabled = binding?.confirmed == true,
                locked = false,
                pin = false,
                offer = offer,
                message = null
            )
        }
    }

    fun dismissMessage() = mutable.update { it.copy(message = null) }
    fun dismissOffer() = mutable.update { it.copy(offer = false) }

    fun enableOffer() {
        if (keys.availability() != BiometricManager.BIOMETRIC_SUCCESS) {
            mutable.update { it.copy(message = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u0442\u0435 \u043e\u0442\u043f\u0435\u0447\u0430\u0442\u043e\u043a \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 Android. \u0412\u0445\u043e\u0434 \u043f\u043e PIN \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d.") }
        } else mutable.update { it.copy(offer = true) }
    }

    /**
     * The old binding is queued for server revocation before its key and stored copy are deleted;
     * with no binding only the store is cleared.
     */
    private fun removeBinding() {
        binding?.let {
            store.queue(it)
            keys.delete(it.deviceId)
        }
        store.clear()
        binding = null
        RevocationWorker.schedule(context)
        mutable.update { it.copy(enabled = false, deviceName = null, devices = emptyList()) }
    }

    fun requestBiometric(enable: Boolean = false) {
        // The busy guard keeps a second tap from launching a parallel enrolment or challenge.
        if (state.value.busy) return
        val availability = keys.availability()
        // Unavailable biometrics pick a message by error code and start no coroutine.
        if (availability != BiometricManager.BIOMETRIC_SUCCESS) {
            mutable.update {
                it.copy(
                    busy = false,
                    message = when (availability) {
                        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "\u041e\u0442\u043f\u0435\u0447\u0430\u0442\u043a\u0438 \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u044b. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e PIN."
                        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "\u041d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u043d\u0435\u0442 \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0435\u0433\u043e \u0434\u0430\u0442\u0447\u0438\u043a\u0430. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e PIN."
                        else -> "\u0414\u0430\u0442\u0447\u0438\u043a \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443 \u0438\u043b\u0438 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e PIN."
                    }
                )
            }
            return
        }
        mutable.update { it.copy(busy = true, offer = false, message = null) }
        val generation = epoch
        task = viewModelScope.launch {
            try {
                if (enable) {
                    // These checks throw IllegalStateException, which is caught below and passed
                    // to failed.
                    check(!state.value.locked) { "\u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e PIN" }
                    val employee = checkNotNull(master.state.value.employee) { "\u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e PIN" }
                    // Any previous binding is removed first, so a device holds at most one key.
                    removeBinding()
                    // One random id names both the keystore key and the binding.
                    val id = UUID.randomUUID().toString()
                    keys.create(id)
                    binding = BiometricBinding(
                        id,
                        employee.id,
                        "${Build.MANUFACTURER} ${Build.MODEL}".take(80)
                    )
                    // Saved unconfirmed before the server call; usePin or pinUnlocked remove it if
                    // enrolment never completes.
                    store.save(binding!!)
                    registration = true
                    challenge = repo.prepareBiometric(
                        DevicePreparation(
                            id,
                            PushDevices.deviceId(context),
                            binding!!.name,
                            keys.publicKey(id)
                        )
                    )
                } else {
                    registration = false
                    val saved = checkNotNull(binding) { "\u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e PIN" }
                    // Touches the key before the network call so an invalidated key fails early
                    keys.signature(saved.deviceId)
                    challenge = repo.biometricChallenge(saved.deviceId)
                }
                // A stale generation stops here with busy left as lock or usePin set it.
                if (generation != epoch) return@launch
                promptSignature = keys.signature(binding!!.deviceId)
                promptStarted = false
                // Publishes the prompt only after promptSignature is set, so the UI reads a ready
                // signature.
                promptMutable.value += 1
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed(error)
            }
        }
    }

    fun promptLaunched() { promptStarted = true }
    /**
     * Clears the pending prompt so a later signed callback is ignored.
     */
    fun promptError(message: String) {
        challenge = null
        promptSignature = null
        promptStarted = false
        mutable.update { it.copy(busy = false, message = message) }
    }

    /**
     * Keeps the challenge and signature so the same prompt can retry.
     */
    fun promptMismatch() = mutable.update {
        it.copy(message = "\u041e\u0442\u043f\u0435\u0447\u0430\u0442\u043e\u043a \u043d\u0435 \u0440\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437.")
    }

    fun signed(signature: Signature?) {
        // Any missing piece means no prompt is pending and the callback is ignored.
        val expected = promptSignature ?: return
        val currentChallenge = challenge ?: return
        val saved = binding ?: return
        val generation = epoch
        // Cleared before launching so a duplicate callback finds nothing pending.
        promptSignature = null
        promptStarted = false
        challenge = null
        task = viewModelScope.launch {
            try {
                // Reference equality; only the instance handed to the prompt is accepted.
                check(signature === expected) { "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u043e\u0442\u043f\u0435\u0447\u0430\u0442\u043e\u043a" }
                // Kotlin encodes the payload as UTF-8 before it is signed.
                expected.update(currentChallenge.payload.toByteArray())
                // The last flag is true while the binding has no revocation token yet.
                val proof = DeviceProof(
                    currentChallenge.challengeId,
                    saved.deviceId,
                    Base64.encodeToString(expected.sign(), Base64.NO_WRAP),
                    saved.revocationToken == null
                )
                if (registration) {
                    val registered = repo.registerBiometric(proof)
                    // The server must echo the same device id or the check fails into failed.
                    check(registered.deviceId == saved.deviceId)
                    binding = saved.copy(
                        revocationToken = registered.revocationToken,
                        confirmed = true
                    )
                } else {
                    val confirmed = repo.biometricAuthenticate(proof, saved.employeeId)
                    check(confirmed.deviceId == saved.deviceId)
                    binding = saved.copy(
                        revocationToken = confirmed.revocationToken ?: saved.revocationToken,
                        confirmed = true
                    )
                }
                // Saved before the epoch check, so a server-confirmed binding persists even if the
                // user locked meanwhile.
                store.save(binding!!)
                if (generation != epoch) return@launch
                mutable.update {
                    it.copy(
                        enabled = true,
                        locked = false,
                        pin = false,
                        busy = false,
                        message = null,
                        deviceName = saved.name
                    )
                }
                master.resumeSession()
                PushDevices.identity(context, saved.employeeId)
                if (registration) master.notify("\u0412\u0445\u043e\u0434 \u043f\u043e \u043e\u0442\u043f\u0435\u0447\u0430\u0442\u043a\u0443 \u0432\u043a\u043b\u044e\u0447\u0451\u043d")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed(error)
            }
        }
    }

    /**
     * Clears the pending prompt, then either drops the binding or only shows a message.
     */
    private fun failed(error: Exception) {
        promptSignature = null
        promptStarted = false
        challenge = null
        // Walks the whole cause chain, so an invalidated-key exception wrapped by another still
        // counts.
        val invalidated = generateSequence<Throwable>(error) { it.cause }.any {
            it is KeyPermanentlyInvalidatedException || it is UnrecoverableKeyException
        }
        // An invalidated key or an HTTP 401 removes the binding and forces the PIN screen.
        if (invalidated || error is HttpException && error.code() == 401) {
            removeBinding()
            mutable.update {
                it.copy(
                    locked = true,
                    pin = true,
                    busy = false,
                    message = "\u041e\u0442\u043f\u0435\u0447\u0430\u0442\u043a\u0438 \u0438\u043b\u0438 \u0434\u043e\u0441\u0442\u0443\u043f \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0438\u0441\u044c. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e PIN \u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043e\u0442\u043f\u0435\u0447\u0430\u0442\u043e\u043a \u0437\u0430\u043d\u043e\u0432\u043e."
                )
            }
        } else {
            // IOException gets a connectivity message; other errors go through
            // MasterViewModel.errorMessage.
            val message = if (error is IOException) {
                "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0432\u0445\u043e\u0434."
            } else MasterViewModel.errorMessage(error)
            mutable.update { it.copy(busy = false, message = message) }
        }
    }

    fun disable() {
        if (state.value.busy) return
        removeBinding()
        // lock clears message, so the notice is set after it; with the binding gone lock shows the
        // PIN screen.
        lock()
        mutable.update { it.copy(message = "\u0412\u0445\u043e\u0434 \u043f\u043e \u043e\u0442\u043f\u0435\u0447\u0430\u0442\u043a\u0443 \u043e\u0442\u043a\u043b\u044e\u0447\u0451\u043d. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e PIN.") }
        // The local session is cleared asynchronously after the UI is already locked.
        viewModelScope.launch { repo.clearLocalSession() }
    }

    /**
     * Loads the trusted-device list; the finally block clears busy after success or failure alike.
     */
    fun manage() {
        if (state.value.busy) return
        mutable.update { it.copy(busy = true, message = null, managing = true) }
        task = viewModelScope.launch {
            try {
                mutable.update { it.copy(devices = repo.trustedDevices()) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A 401 here also removes this device's binding through failed.
                failed(error)
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }

    fun dismissManage() = mutable.update { it.copy(managing = false) }

    fun revoke(id: String) {
        if (state.value.busy) return
        // Revoking this device goes through disable, which queues the revocation via
        // removeBinding.
        if (id == binding?.deviceId) {
            disable()
            return
        }
        mutable.update { it.copy(busy = true) }
        task = viewModelScope.launch {
            try {
                // Revokes another device, then reloads the list to show the change.
                repo.revokeTrustedDevice(id)
                mutable.update { it.copy(devices = repo.trustedDevices()) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed(error)
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }
}
