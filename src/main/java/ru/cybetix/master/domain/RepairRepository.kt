/*
 * Declares the operations the app calls, as suspend functions for coroutines: sign-in and branch
 * switching, repairs, photos, parts, jobs, shifts, the queue, notifications and AI helpers.
 * Members without a body must be implemented. The rest have defaults, so an implementation can
 * leave them out. Of those, loginAdmin, createRepair and createInternalWork throw
 * UnsupportedOperationException. The others return empty lists, empty result objects, null, an
 * empty string or false, or do nothing.
 */
package ru.cybetix.master.domain

interface RepairRepository {
    val server: String?
    val hasSession: Boolean

    /**
     * Abstract, so PIN sign-in must work in every implementation, unlike loginAdmin, whose default
     * throws.
     */
    suspend fun login(pin: String): Employee
    /** Вход по логину и паролю. */
    suspend fun loginAdmin(login: String, password: String): Employee =
        throw UnsupportedOperationException()
    suspend fun logout()
    suspend fun switchBranch(id: String)
    suspend fun profile(): Employee

    suspend fun dashboard(): Dashboard
    /**
     * Returns one RepairPage, whose Pagination describes that page; search and status are
     * nullable.
     */
    suspend fun repairs(search: String?, status: String?, page: Int): RepairPage
    /** Поиск велосипеда по номеру. */
    suspend fun lookupBike(number: String): BikeLookup = BikeLookup()
    /** Приём нового ремонта. */
    suspend fun createRepair(body: CreateRepairBody): Repair =
        throw UnsupportedOperationException()
    suspend fun repair(id: String): Repair
    suspend fun qr(raw: String): Repair
    suspend fun accept(id: String)
    suspend fun acceptQr(token: String)
    /**
     * Takes the whole Repair rather than an id; missingPart defaults to null, so callers may omit
     * it.
     */
    suspend fun status(repair: Repair, status: String, missingPart: MissingPartBody? = null)
    suspend fun finish(id: String)
    suspend fun comment(repair: Repair, text: String)

    suspend fun photos(id: String): List<Photo>
    /**
     * Fetches one photo's raw bytes, addressed by both the repair id and the photo id.
     */
    suspend fun photo(id: String, photoId: String): ByteArray
    suspend fun upload(id: String, jpeg: ByteArray, kind: String? = null)

    suspend fun stock(query: String?): List<StockItem>
    /**
     * Quantity is a Double, so fractional amounts pass through; billing defaults to null.
     */
    suspend fun addPart(id: String, stockId: String, quantity: Double, billing: String? = null)

    suspend fun prices(query: String?): List<PriceItem>
    suspend fun addJob(id: String, priceId: String, quantity: Double)
    /**
     * Defaults to a no-op, so an implementation that does not override it silently drops the job
     * instead of failing.
     */
    suspend fun addManualJob(id: String, name: String, unitPrice: Double, quantity: Double, comment: String) = Unit
    /** Создаёт внутреннюю работу. */
    suspend fun createInternalWork(body: InternalWorkBody): List<InternalWorkRow> =
        throw UnsupportedOperationException()
    /** Список внутренних работ. */
    suspend fun internalWorks(): List<InternalWorkRow> = emptyList()
    /** Похожие ремонты для открытого ремонта. */
    suspend fun repairInsight(repairId: String): RepairInsight = RepairInsight()
    /** Похожие ремонты по номеру и модели велосипеда. */
    suspend fun intakeInsight(bikeNumber: String, bikeModel: String): RepairInsight = RepairInsight()
    /** Нет запчастей — с указанием причины. */
    suspend fun noParts(id: String, reason: String) = Unit
    /**
     * Has the same no-op default as addManualJob, and setPartBilling below also does nothing
     * unless overridden.
     */
    suspend fun addManualPart(id: String, name: String, price: Double, quantity: Double, billing: String? = null) = Unit
    suspend fun setPartBilling(repairId: String, partId: String, billing: String) = Unit

    suspend fun registerDevice(deviceId: String, token: String)
    suspend fun unregisterDevice(deviceId: String)

    /**
     * Each shift call returns a default ShiftStatus() unless overridden, so callers get a value
     * even without server support.
     */
    suspend fun shift(): ShiftStatus = ShiftStatus()
    suspend fun startShift(): ShiftStatus = ShiftStatus()
    suspend fun endShift(): ShiftStatus = ShiftStatus()
    suspend fun startBreak(): ShiftStatus = ShiftStatus()
    suspend fun endBreak(): ShiftStatus = ShiftStatus()

    /** Очередь ожидающих. */
    suspend fun queue(): List<QueueItem> = emptyList()
    /** Взять из очереди в работу. */
    suspend fun acceptQueued(id: String) = Unit
    /** Заработок; null, если недоступен. */
    suspend fun earnings(): Earnings? = null
    /** Вопрос к ИИ. */
    suspend fun aiAsk(question: String): AiAnswer = AiAnswer()
    /** Владельцу: сводка за период. */
    suspend fun ownerWeek(days: Int): OwnerWeek = OwnerWeek()
    /** Владельцу: текст дайджеста за период. */
    suspend fun ownerDigest(days: Int): String = ""
    /** ИИ разбирает текст приёма. */
    suspend fun aiIntake(text: String): AiIntake = AiIntake()
    /** Отметка, принят ли ответ ИИ. */
    suspend fun aiAccepted(callId: String, accepted: Boolean) = Unit
    /** ИИ готовит текст клиенту по виду [kind]. */
    suspend fun aiClientMessage(repairId: String, kind: String): AiClientMessage = AiClientMessage()

    /** Уведомления, постранично. */
    suspend fun notifications(page: Int = 1): NotificationPage
    /**
     * Abstract, like notifications and notificationRepair, so every implementation must handle all
     * three.
     */
    suspend fun readNotification(id: String)
    /** Ремонт по уведомлению. */
    suspend fun notificationRepair(id: String): Repair

    /** Адрес страницы печати QR или null. */
    suspend fun printQr(repairId: String): String? = null

    /**
     * Defaults to false, and the calls below return empty default objects or an empty list unless
     * overridden.
     */
    suspend fun aiEnabled(): Boolean = false
    suspend fun aiSuggestWork(repairId: String): AiWorkSuggestion = AiWorkSuggestion()
    suspend fun aiDictation(repairId: String, text: String): AiDictation = AiDictation()
    suspend fun aiPhotoCheck(repairId: String, photoId: String): AiPhotoCheck = AiPhotoCheck()
    suspend fun aiTips(repairId: String): AiTips = AiTips()
    suspend fun aiBikePhoto(jpeg: ByteArray): AiBikePhoto = AiBikePhoto()
    suspend fun masters(): List<MasterLite> = emptyList()
}
