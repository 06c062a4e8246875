/*
 * Implements the repository over HTTP. Each request goes through one OkHttp client, whose
 * interceptor adds a User-Agent and, when the URL lies under the current session's server, a
 * bearer token. A session is kept both in a volatile field and in SessionStorage. The login paths
 * create it. authenticated re-reads the stored copy, expires or refreshes it, and then runs the
 * Retrofit call. A 401 response or a logout erases both copies. A process-wide Mutex serializes
 * these session operations, so refresh, login and logout never interleave, and most repository
 * methods are one-line wrappers that hand a RepairApi receiver to authenticated.
 */
package ru.cybetix.master.data

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.cybetix.master.domain.AiAnswer
import ru.cybetix.master.domain.AiBikePhoto
import ru.cybetix.master.domain.AiClientMessage
import ru.cybetix.master.domain.AiDictation
import ru.cybetix.master.domain.AiIntake
import ru.cybetix.master.domain.AiPhotoCheck
import ru.cybetix.master.domain.AiTips
import ru.cybetix.master.domain.AiWorkSuggestion
import ru.cybetix.master.domain.BikeLookup
import ru.cybetix.master.domain.CreateRepairBody
import ru.cybetix.master.domain.Dashboard
import ru.cybetix.master.domain.Earnings
import ru.cybetix.master.domain.Employee
import ru.cybetix.master.domain.InternalWorkBody
import ru.cybetix.master.domain.InternalWorkRow
import ru.cybetix.master.domain.LoginBody
import ru.cybetix.master.domain.MasterLite
import ru.cybetix.master.domain.MissingPartBody
import ru.cybetix.master.domain.NotificationPage
import ru.cybetix.master.domain.OwnerWeek
import ru.cybetix.master.domain.Photo
import ru.cybetix.master.domain.PinBody
import ru.cybetix.master.domain.PriceItem
import ru.cybetix.master.domain.QueueItem
import ru.cybetix.master.domain.Repair
import ru.cybetix.master.domain.RepairInsight
import ru.cybetix.master.domain.RepairPage
import ru.cybetix.master.domain.RepairRepository
import ru.cybetix.master.domain.ServerAddress
import ru.cybetix.master.domain.Session
import ru.cybetix.master.domain.ShiftStatus
import ru.cybetix.master.domain.StockItem
import ru.cybetix.master.domain.accept
import ru.cybetix.master.domain.acceptQr
import ru.cybetix.master.domain.acceptQueued
import ru.cybetix.master.domain.addJob
import ru.cybetix.master.domain.addManualJob
import ru.cybetix.master.domain.addManualPart
import ru.cybetix.master.domain.addPart
import ru.cybetix.master.domain.aiAccepted
import ru.cybetix.master.domain.aiAsk
import ru.cybetix.master.domain.aiBikePhoto
import ru.cybetix.master.domain.aiClientMessage
import ru.cybetix.master.domain.aiDictation
import ru.cybetix.master.domain.aiEnabled
import ru.cybetix.master.domain.aiIntake
import ru.cybetix.master.domain.aiPhotoCheck
import ru.cybetix.master.domain.aiSuggestWork
import ru.cybetix.master.domain.aiTips
import ru.cybetix.master.domain.comment
import ru.cybetix.master.domain.isStaff
import ru.cybetix.master.security.DeviceChallenge
import ru.cybetix.master.security.DevicePreparation
import ru.cybetix.master.security.DeviceProof
import ru.cybetix.master.security.DeviceRegistration
import ru.cybetix.master.security.DeviceRevocation
import ru.cybetix.master.security.LocalAuthenticationRequired
import ru.cybetix.master.security.TrustedDevice

/**
 * Takes the storage that persists the session, a client to derive settings from, and the API root
 * that every session is bound to.
 */
class NetworkRepairRepository(
    private val storage: SessionStorage,
    baseClient: OkHttpClient,
    apiBaseUrl: String,
) : RepairRepository {
    /** Checked before every authenticated call; returning false demands local authentication. */
    @Volatile var accessAllowed: () -> Boolean = { true }
    /**
     * Every session comparison in this class is made against this normalized value, not against
     * the raw constructor argument.
     */
    override val server: String = ServerAddress.normalize(apiBaseUrl)
    /**
     * Volatile because the interceptor reads it on OkHttp's threads while the locked methods
     * replace it.
     */
    @Volatile private var session: Session? = null
    /**
     * Mutex is not reentrant, so code running under this lock must not call another method of this
     * class that also takes it, or it will suspend forever.
     */
    private val lock = sessionLock
    /**
     * Built with newBuilder so the given client's other settings carry over. With redirects off, a
     * 3xx response reaches Retrofit as-is instead of being followed.
     */
    private val client = baseClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder().header("User-Agent", "CybeTix-Master/0.9.6-beta")
            // The session is read when each request is sent, so a session saved moments earlier by
            // a login path already authorizes the profile request that follows.
            session?.let { current ->
                if (chain.request().url.toString().startsWith(current.baseUrl)) {
                    request.header("Authorization", "Bearer ${current.token}")
                }
            }
            chain.proceed(request.build())
        }
        .build()

    /**
     * The loaded session is kept only if it belongs to this server. Otherwise it is wiped from
     * storage, so hasSession starts false.
     */
    init {
        // A token is the credential of one server and may never be replayed to another.
        val loaded = storage.read()
        if (loaded != null && loaded.baseUrl != server) { storage.clear(); session = null } else session = loaded
    }

    /**
     * Convenience constructor with a plain OkHttpClient and a fixed API root.
     */
    constructor(storage: SessionStorage) : this(storage, OkHttpClient(), "https://crm.workshop.example/api/")

    /**
     * Reflects only the in-memory copy; it becomes false after any 401, expiry, failed login check
     * or logout.
     */
    override val hasSession get() = session != null
    val staffSession: Boolean get() = session?.staff == true

    /**
     * A new Retrofit instance is built on each call, but all share the same intercepted client and
     * this server as base URL.
     */
    private fun api() = Retrofit.Builder().baseUrl(server).client(client)
        .addConverterFactory(GsonConverterFactory.create()).build()
        .create(RepairApi::class.java)

    /**
     * Returns Nothing, so every caller ends here. Code 401 wipes both session copies and becomes
     * SessionExpired, and every other HTTP code is rethrown unchanged.
     */
    private fun HttpException.handle(): Nothing =
        if (code() == 401) { storage.clear(); session = null; throw SessionExpired() } else throw this

    /**
     * Runs the whole check-refresh-call sequence under the lock, in this order: local-access
     * check, fresh read from storage, expiry check, optional refresh, then the block. Exceptions
     * other than HttpException from the block pass through untouched.
     */
    private suspend fun <T> authenticated(block: suspend RepairApi.() -> T): T = lock.withLock {
        if (!accessAllowed()) throw LocalAuthenticationRequired()
        // Re-read the stored session before each call instead of trusting the in-memory copy.
        session = storage.read().takeIf { it?.baseUrl == server }
        val current = session ?: throw SessionExpired()
        // expiresAt must be an ISO-8601 instant; otherwise Instant.parse throws before any request
        // is made.
        val expiry = Instant.parse(current.expiresAt)
        // An expiry equal to the current instant already counts as expired, because isAfter is
        // strict.
        if (!expiry.isAfter(Instant.now())) { storage.clear(); session = null; throw SessionExpired() }
        // Refreshes when fewer than 300 seconds remain. Example: expiry at 10:00:00 and now
        // 09:57:00 gives a limit of 10:02:00, so it refreshes; at 09:50:00 the limit is 09:55:00
        // and no refresh happens.
        if (expiry.isBefore(Instant.now().plusSeconds(300))) {
            try {
                // The refresh request still carries the old token, since the session field holds
                // current at this point.
                val refreshed = api().refresh()
                // copy keeps baseUrl and the staff flag and replaces only the token and its
                // expiry.
                val updated = current.copy(token = refreshed.token, expiresAt = refreshed.expiresAt)
                storage.save(updated); session = updated
            } catch (e: HttpException) { e.handle() }
        }
        // The block gets a freshly built API, so it runs with the possibly refreshed token.
        try { block(api()) } catch (e: HttpException) { e.handle() }
    }

    /**
     * Master login: validates the PIN, obtains a token, then confirms through the profile that the
     * account's role is MASTER.
     */
    override suspend fun login(pin: String): Employee = lock.withLock {
        // Accepts 4 to 8 ASCII digits only; for example, "1234" passes, while "123" and "12a4"
        // fail with IllegalArgumentException before any request.
        require(Regex("^[0-9]{4,8}$").matches(pin)) { "PIN должен содержать 4–8 цифр" }
        // A 404 means the server has no mobile login enabled.
        val result = try { api().login(PinBody(pin)) } catch (e: HttpException) {
            // Any other HTTP code propagates as the raw HttpException; it does not go through
            // handle.
            if (e.code() == 404) throw IllegalArgumentException(
                "На сервере ещё не включён мобильный вход. Обратитесь к администратору CybeTix.",
            ) else throw e
        }
        val created = Session(result.token, result.expiresAt, server)
        // Saved before the profile call, because that request needs the interceptor to see the new
        // token.
        storage.save(created); session = created
        // Any failure here, including a wrong role, wipes the just-saved session so no
        // half-verified login remains, then rethrows.
        try { api().profile().also { if (it.role != "MASTER") throw IllegalArgumentException("Приложение доступно только мастерам") } }
        catch (e: Exception) { storage.clear(); session = null; throw e }
    }

    /**
     * Staff login mirrors login, but marks the session as staff and requires the profile to pass
     * isStaff.
     */
    override suspend fun loginAdmin(login: String, password: String): Employee = lock.withLock {
        // Password length is checked untrimmed, while the login is trimmed only when sent; "  " as
        // login is rejected as blank.
        require(login.isNotBlank() && password.length >= 8) { "Введите логин и пароль (не короче 8 символов)" }
        val result = api().adminLogin(LoginBody(login.trim(), password))
        val created = Session(result.token, result.expiresAt, server, staff = true)
        storage.save(created); session = created
        try {
            api().profile().also {
                if (!it.isStaff()) throw IllegalArgumentException("Для мастера используйте вход по PIN")
            }
        } catch (e: Exception) { storage.clear(); session = null; throw e }
    }

    override suspend fun lookupBike(number: String): BikeLookup = authenticated { lookupBikeCall(this, number) }
    override suspend fun createRepair(body: CreateRepairBody): Repair = authenticated { createRepair(body) }
    override suspend fun addManualPart(id: String, name: String, price: Double, quantity: Double, billing: String?) {
        // A new random UUID is made on each call, before the lock is taken, and sent as the
        // request ID.
        val requestId = UUID.randomUUID().toString()
        authenticated { addManualPart(this, id, name, price, quantity, requestId, billing) }
    }
    override suspend fun setPartBilling(repairId: String, partId: String, billing: String) { authenticated { setPartBilling(repairId, partId, billing) } }
    suspend fun prepareBiometric(body: DevicePreparation): DeviceChallenge = authenticated { fetchBiometricChallenge(body) }
    suspend fun registerBiometric(body: DeviceProof): DeviceRegistration = authenticated { enrollBiometric(body) }
    /**
     * Takes the lock but skips authenticated: no access check and no session is needed; a token is
     * sent only if a session happens to exist.
     */
    suspend fun biometricChallenge(id: String): DeviceChallenge = lock.withLock { api().biometricChallenge(mapOf("deviceId" to id)) }
    /**
     * Restores a session from a device proof, but only after checking that the returned employee
     * is the expected one and has the MASTER role; on mismatch nothing is saved.
     */
    suspend fun biometricAuthenticate(body: DeviceProof, expectedEmployee: String): BiometricAuthResult = lock.withLock {
        api().biometricAuthenticate(body).also { result ->
            if (result.employee.id != expectedEmployee || result.employee.role != "MASTER") throw IllegalArgumentException("Устройство принадлежит другому сотруднику")
            val restored = Session(result.token, result.expiresAt, server)
            storage.save(restored); session = restored
        }
    }
    /**
     * Closes the response body so the connection is released; the body itself is ignored.
     */
    suspend fun revokeBiometric(body: DeviceRevocation) = lock.withLock { api().revokeBiometric(body).close() }
    suspend fun trustedDevices(): List<TrustedDevice> = authenticated { getTrustedDevices() }
    suspend fun revokeTrustedDevice(id: String) { authenticated { revokeDevice(id) } }
    suspend fun clearLocalSession() = lock.withLock { storage.clear(); session = null }
    /**
     * Passes server along with the token.
     */
    override suspend fun acceptQr(token: String) { authenticated { acceptQr(this, token, server) } }
    override suspend fun notifications(page: Int): NotificationPage = authenticated { fetchNotifications(page) }
    override suspend fun readNotification(id: String) { authenticated { markNotificationRead(id) } }
    override suspend fun notificationRepair(id: String): Repair = authenticated { fetchNotificationRepair(id) }
    override suspend fun registerDevice(deviceId: String, token: String) { authenticated { enrollDevice(deviceId, token) } }
    override suspend fun unregisterDevice(deviceId: String) { authenticated { unregisterDeviceAndClose(deviceId) } }
    /**
     * A profile whose role is neither MASTER nor staff ends the session just as an expiry would.
     */
    override suspend fun profile(): Employee = authenticated {
        profile().also {
            // Only masters and staff may keep a session.
            if (it.role != "MASTER" && !it.isStaff()) { storage.clear(); session = null; throw SessionExpired() }
        }
    }
    override suspend fun dashboard(): Dashboard = authenticated { dashboardCall(this) }
    override suspend fun repairs(search: String?, status: String?, page: Int): RepairPage = authenticated { loadRepairs(search, status, page) }
    override suspend fun repair(id: String): Repair = authenticated { loadRepair(id) }
    /**
     * The block receives this repository itself; anything it calls on it runs while the lock is
     * still held.
     */
    override suspend fun qr(raw: String): Repair = authenticated { scanQr(raw, this@NetworkRepairRepository) }
    override suspend fun prices(query: String?): List<PriceItem> = authenticated { fetchPrices(query) }
    /**
     * A null query is sent as an empty string.
     */
    override suspend fun stock(query: String?): List<StockItem> = authenticated { searchStock(query.orEmpty()) }
    override suspend fun accept(id: String) { authenticated { accept(this, id) } }
    override suspend fun finish(id: String) { authenticated { finishCall(this, id) } }
    override suspend fun status(repair: Repair, status: String, missingPart: MissingPartBody?) {
        authenticated { updateStatus(repair, status, missingPart) }
    }
    override suspend fun noParts(id: String, reason: String) { authenticated { noPartsCall(this, id, reason) } }
    override suspend fun shift(): ShiftStatus = authenticated { getShift() }
    override suspend fun startShift(): ShiftStatus = authenticated { startShiftAndGetShift() }
    override suspend fun endShift(): ShiftStatus = authenticated { endShiftCall(this) }
    override suspend fun startBreak(): ShiftStatus = authenticated { startBreakAndGetShift() }
    override suspend fun endBreak(): ShiftStatus = authenticated { endBreakCall(this) }
    override suspend fun addManualJob(id: String, name: String, unitPrice: Double, quantity: Double, comment: String) { authenticated { addManualJob(this, id, quantity, name, unitPrice, comment) } }
    override suspend fun earnings(): Earnings = authenticated { earningsCall(this) }
    override suspend fun aiEnabled(): Boolean = authenticated {
        // The server's AI status tells whether the feature is enabled.
        aiEnabled()
    }
    override suspend fun aiSuggestWork(repairId: String): AiWorkSuggestion =
        authenticated { aiSuggestWork(repairId) }
    override suspend fun aiDictation(repairId: String, text: String): AiDictation =
        authenticated { aiDictation(repairId, text) }
    override suspend fun aiPhotoCheck(repairId: String, photoId: String): AiPhotoCheck =
        authenticated { aiPhotoCheck(repairId, photoId) }
    override suspend fun aiTips(repairId: String): AiTips = authenticated { aiTips(repairId) }
    override suspend fun repairInsight(repairId: String): RepairInsight =
        authenticated { loadRepairInsight(repairId) }
    override suspend fun aiBikePhoto(jpeg: ByteArray): AiBikePhoto = authenticated {
        aiBikePhoto(this, jpeg)
    }
    override suspend fun masters(): List<MasterLite> = authenticated { mastersCall(this) }
    override suspend fun createInternalWork(body: InternalWorkBody): List<InternalWorkRow> = authenticated { createInternalWork(body) }
    override suspend fun internalWorks(): List<InternalWorkRow> = authenticated { internalWorksCall(this) }
    /**
     * Returns null on success or a user-facing message otherwise. Agent lookup and print request
     * are two separate authenticated calls, each taking the lock on its own.
     */
    override suspend fun printQr(repairId: String): String? = try {
        // Picks the first agent that is both enabled and online; the return below exits printQr
        // itself with a message.
        val agent = authenticated { fetchPrintAgents() }.firstOrNull { it.enabled && it.online }
            ?: return "Принтер недоступен: напечатайте QR позже в карточке ремонта"
        authenticated { sendQrPrint(repairId, agent) }
        null
    } catch (error: SessionExpired) {
        // An expired session still ends the authenticated workflow.
        throw error
    } catch (error: CancellationException) {
        // Cancellation is propagated, not reported as a printer warning.
        throw error
    } catch (e: Exception) {
        // Other printing failures are reported as a message instead of being thrown.
        "QR не отправлен на печать"
    }
    override suspend fun aiClientMessage(repairId: String, kind: String): AiClientMessage =
        authenticated { aiClientMessage(repairId, kind) }
    override suspend fun aiIntake(text: String): AiIntake =
        authenticated { aiIntake(text) }
    override suspend fun intakeInsight(bikeNumber: String, bikeModel: String): RepairInsight =
        authenticated { intakeInsightCall(this, bikeNumber, bikeModel) }
    override suspend fun ownerWeek(days: Int): OwnerWeek = authenticated { fetchOwnerWeek(days) }
    override suspend fun ownerDigest(days: Int): String =
        authenticated { fetchOwnerDigest(days) }
    override suspend fun aiAsk(question: String): AiAnswer =
        authenticated { aiAsk(this, question) }
    override suspend fun aiAccepted(callId: String, accepted: Boolean) {
        authenticated { aiAccepted(this, callId, accepted) }
    }
    override suspend fun queue(): List<QueueItem> = authenticated { fetchQueue() }
    override suspend fun acceptQueued(id: String) { authenticated { acceptQueued(this, id) } }
    override suspend fun comment(repair: Repair, text: String) {
        authenticated { comment(repair, text) }
    }
    override suspend fun addJob(id: String, priceId: String, quantity: Double) {
        authenticated { addJob(this, id, priceId, quantity) }
    }

    override suspend fun addPart(id: String, stockId: String, quantity: Double, billing: String?) {
        val requestId = UUID.randomUUID().toString()
        authenticated { addPart(this, id, stockId, quantity, requestId, billing) }
    }

    override suspend fun photos(id: String): List<Photo> = authenticated { fetchPhotos(id) }
    /**
     * Size is checked before the lock or any network work; for example, 1_600_000 bytes fail with
     * IllegalArgumentException and nothing is sent.
     */
    override suspend fun upload(id: String, jpeg: ByteArray, kind: String?) {
        // The limit of 1_572_864 bytes is 1.5 MiB of raw JPEG.
        require(jpeg.size <= 1_572_864) { "Фото слишком большое" }
        authenticated { upload(id, jpeg, kind) }
    }
    override suspend fun photo(id: String, photoId: String): ByteArray =
        authenticated { fetchPhoto(id, photoId) }

    override suspend fun switchBranch(id: String) { authenticated { switchBranch(id) } }

    /**
     * Skips the access check and the expiry check, so a user can always log out. Only a session
     * stored for this server triggers the server call.
     */
    override suspend fun logout() = lock.withLock {
        session = storage.read().takeIf { it?.baseUrl == server }
        // Always remove the local credential even if the network is unavailable.
        if (session != null) try { api().logout().close() } catch (e: Throwable) { if (e !is HttpException || e.code() != 401) { storage.clear(); session = null; throw e } }
        storage.clear(); session = null
    }

    companion object {
        // Shared by every instance so that only one session operation runs per process.
        private val sessionLock = Mutex()
    }
}
