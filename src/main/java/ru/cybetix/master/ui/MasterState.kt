/*
 * Holds the master app's screen state as one immutable value: session and employee, repair lists
 * with the selected repair and its photos, paging and search, notifications, catalog and shift
 * data, and AI-assistant results. Since it is a data class with a default for every field, a new
 * instance needs no arguments, and changed states can be built with copy() without altering an
 * existing one.
 */
package ru.cybetix.master.ui

import ru.cybetix.master.domain.BikeLookup
import ru.cybetix.master.domain.Dashboard
import ru.cybetix.master.domain.Earnings
import ru.cybetix.master.domain.Employee
import ru.cybetix.master.domain.MasterNotification
import ru.cybetix.master.domain.Photo
import ru.cybetix.master.domain.PriceItem
import ru.cybetix.master.domain.QueueItem
import ru.cybetix.master.domain.Repair
import ru.cybetix.master.domain.ShiftStatus
import ru.cybetix.master.domain.StockItem

/**
 * Defaults are all empty or idle: false flags, empty lists, zero counters and null for absent
 * objects and texts. Both paging pairs, page with pages and notificationPage with
 * notificationPages, start at 0. Each area has its own nullable error field (error, scanError,
 * photosError, catalogError, notificationsError, lookupError, assistError, ownerError), so setting
 * one through copy() leaves the others as they were. Busy state takes two forms: busy and
 * assistBusy are plain flags, while operation and ownerBusy are nullable strings.
 */
data class MasterState(
    val authenticated: Boolean = false,
    val employee: Employee? = null,
    val dashboard: Dashboard = Dashboard(),
    val homeRepairs: List<Repair> = emptyList(),
    val repairs: List<Repair> = emptyList(),
    val overviewLoaded: Boolean = false,
    val selected: Repair? = null,
    val detailId: String? = null,
    val photos: List<Photo> = emptyList(),
    val page: Int = 0,
    val pages: Int = 0,
    val total: Int = 0,
    val search: String = "",
    val filter: String? = null,
    val tab: Int = 0,
    val busy: Boolean = false,
    val operation: String? = null,
    val message: String? = null,
    val error: String? = null,
    val scanError: String? = null,
    val photosError: String? = null,
    val catalogError: String? = null,
    val updatedAt: Long? = null,
    val notifications: List<MasterNotification> = emptyList(),
    val unread: Int = 0,
    val pushEnabled: Boolean = false,
    val notificationPage: Int = 0,
    val notificationPages: Int = 0,
    val notificationsError: String? = null,
    val prices: List<PriceItem> = emptyList(),
    val stock: List<StockItem> = emptyList(),
    val queue: List<QueueItem> = emptyList(),
    val shift: ShiftStatus? = null,
    val lookup: BikeLookup? = null,
    val lookupError: String? = null,
    val earnings: Earnings? = null,
    // --- AI-помощник. ---
    val aiEnabled: Boolean = false,
    val assistKind: String? = null,
    val assistBusy: Boolean = false,
    val assistError: String? = null,
    val assistWorks: ru.cybetix.master.domain.AiWorkSuggestion? = null,
    val assistDictation: ru.cybetix.master.domain.AiDictation? = null,
    val assistTips: ru.cybetix.master.domain.AiTips? = null,
    val insight: ru.cybetix.master.domain.RepairInsight? = null,
    val masters: List<ru.cybetix.master.domain.MasterLite> = emptyList(),
    val dopWorks: List<ru.cybetix.master.domain.PriceItem> = emptyList(),
    val maintenance: List<ru.cybetix.master.domain.InternalWorkRow> = emptyList(),
    val bikeRead: ru.cybetix.master.domain.AiBikePhoto? = null,
    val bikeReadNote: String? = null,
    val assistMessage: ru.cybetix.master.domain.AiClientMessage? = null,
    val story: ru.cybetix.master.domain.AiIntake? = null,
    val intakeInsight: ru.cybetix.master.domain.RepairInsight? = null,
    val ownerWeek: ru.cybetix.master.domain.OwnerWeek? = null,
    val ownerDigest: String? = null,
    val ownerAnswer: ru.cybetix.master.domain.AiAnswer? = null,
    /** Текущая AI-операция владельца, null — ничего не выполняется. */
    val ownerBusy: String? = null,
    val ownerError: String? = null,
)
