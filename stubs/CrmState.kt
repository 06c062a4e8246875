// Stand-in for the workshop's CRM server: the in-memory data and the rules behind each call.
// Everything lives in one JSON tree loaded from stubs/seed.json and changes only through calls.
package ru.cybetix.master.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID

internal val MSK: ZoneId = ZoneId.of("Europe/Moscow")
internal val ACTIVE = setOf("ACCEPTED", "DIAGNOSTICS", "IN_PROGRESS", "WAITING_PART")
internal val DONE = setOf("ISSUED", "CANCELLED")
/** Status transitions; masters get all but the staff-only targets. */
private val FLOW = mapOf(
    "ACCEPTED" to listOf("DIAGNOSTICS", "IN_PROGRESS", "CANCELLED"),
    "DIAGNOSTICS" to listOf("IN_PROGRESS", "WAITING_PART", "CANCELLED"),
    "IN_PROGRESS" to listOf("WAITING_PART", "READY_FOR_REVIEW", "CANCELLED"),
    "WAITING_PART" to listOf("IN_PROGRESS", "CANCELLED"),
    "READY_FOR_REVIEW" to listOf("READY", "IN_PROGRESS"),
    "READY" to listOf("ISSUED", "IN_PROGRESS"),
)
private val STAFF_ONLY = setOf("READY", "ISSUED", "CANCELLED")
internal val LABELS = mapOf(
    "ACCEPTED" to "Принят", "DIAGNOSTICS" to "Диагностика", "IN_PROGRESS" to "В работе", "WAITING_PART" to "Ждёт запчасть",
    "READY_FOR_REVIEW" to "На проверке", "READY" to "Готов", "ISSUED" to "Выдан", "CANCELLED" to "Отменён",
)
private val PHOTO_KINDS = setOf("BEFORE_BIKE", "BEFORE_DEFECT", "AFTER_BIKE", "AFTER_DEFECT")

internal fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
internal fun inst(raw: String?): Instant? = raw?.let { runCatching { Instant.parse(it) }.getOrNull() }
internal fun isToday(t: Instant?) = t != null && t.atZone(MSK).toLocalDate() == LocalDate.now(MSK)
internal fun uuid() = UUID.randomUUID().toString()
/** 32 random bytes as 43 URL-safe characters, the form of session, QR and revocation tokens. */
internal fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
internal fun round2(v: Double) = Math.round(v * 100) / 100.0
internal fun money(v: Double) = String.format(Locale.ROOT, "%.2f", v)

internal class CrmState(val db: J) {
    val sessions = HashMap<String, Pair<String, Instant>>()
    private val challenges = HashMap<String, J>()
    private val photoData = HashMap<String, Bytes>()
    private var apkData: ByteArray? = null
    /** A route answered with 503 (CrmStub.fault). */
    var fault: String? = null
    val settings: J get() = db.getAsJsonObject("settings") ?: J()

    fun all(key: String) = db.objs(key)
    fun add(key: String, o: J) = o.also { db.arr(key).add(it) }
    fun emp(id: String?) = all("employees").firstOrNull { it.id == id }
    fun active(e: J) = e.bool("active") != false
    fun J.by(e: J) = str("employeeId") == e.id
    fun J.at(branch: String?) = str("branchId") == branch

    // ---- sessions and employees

    private fun issue(employeeId: String): J {
        val ttl = settings.num("tokenTtlMinutes").toLong().takeIf { it > 0 } ?: 720
        val t = token(); val expires = now().plus(ttl, ChronoUnit.MINUTES)
        sessions[t] = employeeId to expires
        return obj("token" to t, "expiresAt" to expires)
    }

    /** Checks the Bearer token: 401 when missing, unknown or expired. */
    fun auth(c: Call) {
        val t = c.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
        val s = t?.let(sessions::get) ?: fail(401, "Требуется вход")
        if (!s.second.isAfter(now())) { sessions.remove(t); fail(401, "Сессия истекла. Войдите снова.") }
        c.me = emp(s.first)?.takeIf(::active) ?: fail(401, "Сотрудник отключён")
        c.token = t
    }

    fun login(b: J) = all("employees").firstOrNull { it.str("pin") != null && it.str("pin") == b.str("pin") && active(it) }
        ?.let { issue(it.id) } ?: fail(401, "Неверный PIN")

    fun adminLogin(b: J) = all("employees").firstOrNull {
        it.str("login") != null && it.str("login").equals(b.str("login")?.trim(), true) && it.str("password") == b.str("password") && active(it)
    }?.let { issue(it.id) } ?: fail(401, "Неверный логин или пароль")

    fun expireSessions() = sessions.replaceAll { _, s -> s.first to now() }

    fun refresh(c: Call): J { sessions.remove(c.token); return issue(c.me.id) }

    fun branchIds(e: J) = e.arr("branches").map { it.asString }
    fun branchOf(e: J) = e.str("branchId")?.takeIf { it in branchIds(e) } ?: branchIds(e).first()
    private fun branch(id: String) = all("branches").first { it.id == id }.let { obj("id" to id, "name" to it.str("name"), "active" to (it.bool("active") ?: true)) }
    fun profile(e: J) = obj(
        "id" to e.id, "fullName" to e.str("fullName"), "role" to e.str("role"), "specialization" to (e.str("specialization") ?: "UNIVERSAL"),
        "branch" to branch(branchOf(e)), "branches" to branchIds(e).map(::branch),
    )
    fun lite(e: J) = profile(e).pick("id", "fullName", "role", "specialization")
    fun switchBranch(e: J, b: J) {
        val id = b.str("branchId")
        if (id == null || id !in branchIds(e)) fail(403, "Нет доступа к этому филиалу")
        e.put("branchId", id)
    }
    fun staff(e: J) = e.str("role") == "OWNER" || e.str("role") == "ADMIN"
    fun master(e: J) = e.str("role") == "MASTER"
    fun employees(e: J, onlyActive: Boolean) = all("employees").filter { branchOf(e) in branchIds(it) && (!onlyActive || active(it)) }.map(::lite)

    // ---- repairs

    fun live(r: J) = r.objs("assignments").filter { it.nil("removedAt") && it.nil("finishedAt") }
    fun mine(r: J, e: J) = live(r).firstOrNull { it.by(e) }
    private fun full(r: J, e: J) = staff(e) || mine(r, e) != null
    fun specFits(r: J, e: J) = r.str("requiredSpecialization").let { it == null || it == "UNIVERSAL" || it == e.str("specialization") } || e.str("specialization") == "UNIVERSAL"
    /** A master may accept a repair assigned to them and not yet accepted, or one nobody holds. */
    fun canAccept(r: J, e: J): Boolean {
        if (!master(e) || r.str("status") !in ACTIVE) return false
        val own = mine(r, e)
        return if (own != null) own.nil("acceptedAt") else live(r).isEmpty() && specFits(r, e)
    }
    private fun allowed(r: J, e: J) = FLOW[r.str("status")].orEmpty().filter { staff(e) || it !in STAFF_ONLY }

    fun repair(id: String, e: J) = all("repairs").firstOrNull { it.id == id && it.str("branchId") in branchIds(e) } ?: fail(404, "Ремонт не найден")
    private fun editable(id: String, e: J) = repair(id, e).also { if (!full(it, e)) fail(403, "Ремонт доступен только для просмотра") }
    fun byQr(token: String, e: J) = all("repairs").firstOrNull { it.str("qrToken") == token && it.str("branchId") in branchIds(e) } ?: fail(404, "QR-код не найден")
    private fun fresh(r: J, b: J) { if (b.num("expectedVersion") != r.num("version")) fail(409, "Ремонт уже изменён. Обновите карточку.") }
    private fun billingOf(b: J) = (b.str("billing") ?: "SEPARATE").takeIf { it == "SEPARATE" || it == "INCLUDED" } ?: fail(400, "Неизвестный способ оплаты запчасти")
    private fun touch(r: J) { r.put("version", r.num("version").toInt() + 1) }

    /** Jobs total, parts billed separately, parts included in the price. */
    fun sums(r: J): Triple<Double, Double, Double> {
        val parts = r.objs("parts").filter { it.nil("returnedAt") }
        return Triple(
            round2(r.objs("jobs").filter { it.nil("cancelledAt") }.sumOf { it.num("totalPrice") }),
            round2(parts.filter { it.str("billing") != "INCLUDED" }.sumOf { it.num("totalSalePrice") }),
            round2(parts.filter { it.str("billing") == "INCLUDED" }.sumOf { it.num("totalSalePrice") }),
        )
    }

    /** The repair as [e] sees it, with access, checklist and totals worked out. */
    fun view(r: J, e: J, qr: Boolean = false): J {
        val v = r.deepCopy().apply { listOf("branchId", "qrToken", "keys", "photos").forEach { remove(it) } }
        val f = full(r, e); val accept = canAccept(r, e)
        val checklist = r.objs("photos").filter { it.str("kind") != null }.associate { it.str("kind")!! to it.id }
        val (jobs, separate, included) = sums(r)
        return v.put("allowedStatuses", if (f) allowed(r, e) else emptyList()).put("canAccept", accept)
            .put("accessMode", if (f) "FULL" else "PREVIEW")
            .put("accessMessage", if (f) null else if (accept) "Примите ремонт, чтобы работать с ним" else "Ремонт ведёт другой мастер")
            .put("qrAcceptToken", if (qr && accept) r.str("qrToken") else null)
            .put("photoChecklist", checklist)
            .put("photosBeforeDone", "BEFORE_BIKE" in checklist && "BEFORE_DEFECT" in checklist)
            .put("photosAfterDone", "AFTER_BIKE" in checklist && "AFTER_DEFECT" in checklist)
            .put("photoStepsExempt", r.bool("photoStepsExempt") ?: false)
            .put("jobsTotal", jobs).put("partsTotal", separate).put("partsIncludedTotal", included).put("total", round2(jobs + separate))
    }

    fun page(rows: List<J>, page: Int, size: Int, map: (J) -> JsonElement): Pair<List<JsonElement>, J> {
        val p = page.coerceAtLeast(1)
        return rows.drop((p - 1) * size).take(size).map(map) to obj("page" to p, "pages" to (rows.size + size - 1) / size, "total" to rows.size)
    }

    fun repairs(e: J, q: Map<String, String>): J {
        val text = q["search"]?.trim()?.lowercase().orEmpty()
        val completed = q["completed"]?.toBooleanStrictOrNull()
        val rows = all("repairs").filter { r ->
            r.str("branchId") == branchOf(e) && (q["status"] == null || r.str("status") == q["status"]) &&
                (completed == null || (r.str("status") in DONE) == completed) &&
                (text.isEmpty() || listOf("repairNumber", "bikeNumber", "bikeModel", "serialNumber", "customerName", "customerPhone", "issueDescription")
                    .any { r.str(it)?.lowercase()?.contains(text) == true })
        }.sortedByDescending { it.num("repairNumber") }
        val (items, pagination) = page(rows, q["page"]?.toIntOrNull() ?: 1, q["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 25) { view(it, e) }
        return obj("items" to items, "pagination" to pagination)
    }

    fun create(e: J, b: J): J {
        val issue = b.str("issueDescription")?.trim().orEmpty()
        val spec = b.str("requiredSpecialization") ?: "UNIVERSAL"
        listOfNotNull("Опишите неисправность".takeIf { issue.isEmpty() }, "Неизвестная специализация".takeIf { spec !in setOf("UNIVERSAL", "MECHANIC", "ELECTRICIAN") })
            .takeIf { it.isNotEmpty() }?.let { fail(400, it.joinToString("\n")) }
        val number = b.str("bikeNumber")?.trim()?.ifEmpty { null }
        val r = add("repairs", obj(
            "id" to uuid(), "repairNumber" to (all("repairs").maxOfOrNull { it.num("repairNumber").toInt() } ?: 1000) + 1,
            "branchId" to branchOf(e), "status" to "ACCEPTED", "version" to 1, "bikeNumber" to number,
            "bikeModel" to b.str("bikeModel")?.trim()?.ifEmpty { null }, "serialNumber" to bike(number)?.str("serialNumber"),
            "customerName" to b.str("customerName"), "customerPhone" to b.str("customerPhone"), "issueDescription" to issue,
            "acceptedAt" to now(), "isCompanyBike" to (b.bool("isCompanyBike") ?: false),
            "requiredSpecialization" to spec, "qrToken" to token(),
            "jobs" to emptyList<Any>(), "parts" to emptyList<Any>(), "assignments" to emptyList<Any>(), "photos" to emptyList<Any>(),
        ))
        all("employees").filter { master(it) && active(it) && it.id != e.id && r.str("branchId") in branchIds(it) && specFits(r, it) }
            .forEach { notify(it.id, r, "QUEUE", "Новый ремонт №${r.str("repairNumber")}", issue) }
        return view(r, e)
    }

    fun setStatus(id: String, e: J, b: J) {
        val r = editable(id, e)
        val to = b.str("status") ?: fail(400, "Не указан статус")
        fresh(r, b)
        if (to !in allowed(r, e)) fail(400, "Переход «${LABELS[r.str("status")]}» → «${LABELS[to] ?: to}» недоступен")
        r.put("status", to)
        if (to in DONE) r.put("completedAt", now())
        if (to == "WAITING_PART") r.put("missingPart", b.get("missingPart"))
        touch(r)
        live(r).mapNotNull { it.str("employeeId") }.filter { it != e.id }
            .forEach { notify(it, r, "STATUS", "Ремонт №${r.str("repairNumber")}: ${LABELS[to]}", "Статус изменил(а) ${e.str("fullName")}") }
    }

    fun comment(id: String, e: J, b: J) {
        val r = editable(id, e)
        if (b.has("expectedVersion")) fresh(r, b)
        r.put("comment", b.str("comment")?.trim()?.ifEmpty { null }); touch(r)
    }

    fun noParts(id: String, e: J, b: J) {
        val r = editable(id, e)
        r.put("noPartsReason", b.str("reason")?.trim()?.ifEmpty { null } ?: fail(400, "Укажите, почему ремонт без запчастей")); touch(r)
    }

    fun price(id: String?) = all("priceItems").firstOrNull { it.id == id && it.bool("active") != false } ?: fail(404, "Позиция прайса не найдена")

    fun addJob(id: String, e: J, b: J) {
        val r = editable(id, e)
        val qty = b.num("quantity").takeIf { it > 0 } ?: fail(400, "Количество должно быть больше нуля")
        val pid = b.str("priceItemId")
        val (name, unit) = if (pid != null) price(pid).let { it.str("name") to it.num(if (r.bool("isCompanyBike") == true) "companyPrice" else "customerPrice") }
        else (b.str("name")?.trim()?.ifEmpty { null } ?: fail(400, "Укажите название работы")) to (b.get("unitPrice")?.asDouble ?: fail(400, "Укажите цену работы"))
        r.arr("jobs").add(obj(
            "id" to uuid(), "name" to name, "quantity" to qty, "unitPrice" to unit, "totalPrice" to round2(unit * qty), "employeeId" to e.id,
            "cancelledAt" to null, "priceItemId" to pid, "comment" to b.str("comment"), "createdAt" to now(),
        ))
        touch(r)
    }

    /** Adds a part from stock (stock decreases) or a manual one; a repeated idempotency key changes nothing. */
    fun addPart(id: String, e: J, b: J, manual: Boolean) {
        val r = editable(id, e)
        val key = b.str("idempotencyKey")
        if (key != null && r.arr("keys").any { it.asString == key }) return
        val qty = b.num("quantity").takeIf { it > 0 } ?: fail(400, "Количество должно быть больше нуля")
        val billing = billingOf(b)
        val part = if (manual) {
            obj("nameSnapshot" to (b.str("name")?.trim()?.ifEmpty { null } ?: fail(400, "Укажите название запчасти")), "isManual" to true,
                "unitSalePrice" to b.num("price"), "unitPurchasePrice" to null)
        } else {
            val s = all("stock").firstOrNull { it.id == b.str("inventoryItemId") && it.str("branchId") == r.str("branchId") } ?: fail(404, "Позиция склада не найдена")
            if (s.num("quantity") < qty) fail(409, "На складе осталось ${s.num("quantity").toString().removeSuffix(".0")} ${s.str("unit")}")
            s.put("quantity", s.num("quantity") - qty)
            obj("nameSnapshot" to s.str("name"), "isManual" to false, "inventoryItemId" to s.id, "unitSalePrice" to s.num("salePrice"), "unitPurchasePrice" to s.get("purchasePrice"))
        }
        r.arr("parts").add(part.put("id", uuid()).put("quantity", qty).put("returnedAt", null).put("billing", billing)
            .put("totalSalePrice", round2(part.num("unitSalePrice") * qty)).put("createdAt", now()))
        key?.let { r.arr("keys").add(it) }
        r.remove("noPartsReason"); touch(r)
    }

    fun billing(id: String, partId: String, e: J, b: J) {
        val r = editable(id, e)
        val part = r.objs("parts").firstOrNull { it.id == partId } ?: fail(404, "Запчасть не найдена")
        part.put("billing", billingOf(b)); touch(r)
    }

    fun accept(r: J, e: J) {
        if (!canAccept(r, e)) fail(409, if (mine(r, e) != null) "Ремонт уже принят" else "Этот ремонт нельзя принять")
        if (openShift(e) == null) fail(409, "Сначала начните смену")
        val a = mine(r, e) ?: obj("employeeId" to e.id, "acceptedAt" to null, "finishedAt" to null, "removedAt" to null).also { r.arr("assignments").add(it) }
        a.put("acceptedAt", now()); touch(r)
    }

    fun finish(id: String, e: J) {
        val r = repair(id, e)
        val a = mine(r, e)?.takeUnless { it.nil("acceptedAt") } ?: fail(409, "Этот ремонт не у вас в работе")
        a.put("finishedAt", now()); touch(r)
    }

    private fun queued(e: J) = all("repairs").filter {
        it.at(branchOf(e)) && it.str("status") in ACTIVE && live(it).isEmpty() && (!master(e) || specFits(it, e))
    }.sortedBy { it.str("acceptedAt") }
    fun queue(e: J) = queued(e).map { it.pick("id", "repairNumber", "repairClass", "status", "bikeNumber", "bikeModel", "issueDescription", "acceptedAt") }
    fun takeQueued(id: String, e: J) {
        val r = queued(e).firstOrNull { it.id == id } ?: fail(409, "Ремонт уже взят другим мастером")
        if (all("repairs").any { it.str("status") == "IN_PROGRESS" && mine(it, e)?.nil("acceptedAt") == false }) fail(409, "Сначала завершите ремонт, который уже в работе")
        accept(r, e)
    }

    // ---- photos

    fun photos(id: String, e: J) = editable(id, e).objs("photos").map { it.pick("id", "createdAt", "kind") }
    fun upload(id: String, e: J, parts: Map<String, Part>) {
        val r = editable(id, e)
        val file = parts["file"]?.takeIf { it.data.isNotEmpty() } ?: fail(400, "Нет файла фото")
        val kind = parts["kind"]?.let { String(it.data, Charsets.UTF_8).trim() }?.ifEmpty { null }
        if (kind != null && kind !in PHOTO_KINDS) fail(400, "Неизвестный тип фото")
        val pid = uuid()
        photoData[pid] = Bytes(file.type ?: "image/jpeg", file.data)
        r.arr("photos").add(obj("id" to pid, "createdAt" to now(), "kind" to kind))
    }
    fun photo(id: String, photoId: String, e: J): Bytes {
        val r = editable(id, e)
        return photoData[photoId]?.takeIf { r.objs("photos").any { it.id == photoId } } ?: fail(404, "Фото не найдено")
    }

    // ---- shifts, dashboard, earnings

    fun openShift(e: J) = all("shifts").firstOrNull { it.by(e) && it.nil("endedAt") }
    fun shiftView(e: J) = obj("activeShift" to openShift(e)?.let { s ->
        s.pick("id", "startedAt", "endedAt").put("activeBreak", s.objs("breaks").firstOrNull { it.nil("endedAt") })
    }, "autoCloseAt" to null)

    fun shift(e: J, action: String) {
        val s = openShift(e)
        val pause = s?.objs("breaks")?.firstOrNull { it.nil("endedAt") }
        when (action) {
            "start" -> { if (s != null) fail(409, "Смена уже начата"); add("shifts", obj("id" to uuid(), "employeeId" to e.id, "branchId" to branchOf(e), "startedAt" to now(), "endedAt" to null, "breaks" to emptyList<Any>())) }
            "end" -> { s ?: fail(409, "Смена не начата"); pause?.put("endedAt", now()); s.put("endedAt", now()) }
            "break-start" -> { s ?: fail(409, "Смена не начата"); if (pause != null) fail(409, "Перерыв уже идёт"); s.arr("breaks").add(obj("startedAt" to now(), "endedAt" to null)) }
            "break-end" -> (pause ?: fail(409, "Перерыв не начат")).put("endedAt", now())
            else -> fail(404, "Нет такого действия со сменой")
        }
    }

    fun dashboard(e: J): J {
        val held = all("repairs").filter { it.at(branchOf(e)) && it.str("status") in ACTIVE && if (staff(e)) live(it).isNotEmpty() else mine(it, e) != null }
        return obj(
            "assigned" to held.size,
            "today" to held.count { r -> listOf("plannedVisitDate", "customerExpectedAt", "acceptedAt").any { isToday(inst(r.str(it))) } },
            "inProgress" to held.count { it.str("status") == "IN_PROGRESS" },
            "completed" to all("repairs").flatMap { it.objs("assignments") }.count { it.by(e) && isToday(inst(it.str("finishedAt"))) },
        )
    }

    /** This week's pay: the employee's share of their jobs plus shift hours (breaks excluded) at the hourly rate. */
    fun earnings(e: J): J {
        val start = LocalDate.now(MSK).with(DayOfWeek.MONDAY).atStartOfDay(MSK).toInstant()
        val end = now()
        fun span(o: J): Long {
            val from = maxOf(inst(o.str("startedAt")) ?: return 0, start)
            return maxOf(0, Duration.between(from, minOf(inst(o.str("endedAt")) ?: end, end)).toMillis())
        }
        val jobs = all("repairs").flatMap { it.objs("jobs") }
            .filter { it.by(e) && it.nil("cancelledAt") && inst(it.str("createdAt"))?.isBefore(start) == false }.sumOf { it.num("totalPrice") }
        val worked = all("shifts").filter { it.by(e) }.sumOf { s -> span(s) - s.objs("breaks").sumOf(::span) }
        val earned = jobs * e.num("jobSharePercent") / 100 + worked / 3_600_000.0 * e.num("hourlyRate")
        return obj("earnedThisWeek" to money(earned), "expectedPayout" to money(earned), "payoutDate" to start.plus(9, ChronoUnit.DAYS), "status" to "PRELIMINARY")
    }

    // ---- notifications and push devices

    fun notify(employeeId: String, r: J, kind: String, title: String, body: String) = add("notifications", obj(
        "id" to uuid(), "employeeId" to employeeId, "repairId" to r.id, "title" to title, "body" to body, "kind" to kind, "createdAt" to now(), "readAt" to null,
    ))
    fun notifications(e: J, page: Int): J {
        val own = all("notifications").filter { it.by(e) }.sortedByDescending { it.str("createdAt") }
        val (items, pagination) = page(own, page, 20) { it.pick("id", "repairId", "title", "body", "kind", "createdAt", "readAt") }
        return obj("items" to items, "unread" to own.count { it.nil("readAt") }, "pushEnabled" to (settings.bool("pushEnabled") ?: false), "pagination" to pagination)
    }
    private fun note(id: String, e: J) = all("notifications").firstOrNull { it.id == id && it.by(e) } ?: fail(404, "Уведомление не найдено")
    fun notificationRepair(id: String, e: J) = view(all("repairs").firstOrNull { it.id == note(id, e).str("repairId") } ?: fail(404, "Ремонт не найден"), e)
    fun readNotification(id: String, e: J) = note(id, e).let { if (it.nil("readAt")) it.put("readAt", now()) }
    fun registerPush(e: J, b: J) {
        val id = b.str("deviceId")?.ifEmpty { null } ?: fail(400, "Нет идентификатора устройства")
        db.arr("pushDevices").asList().removeIf { it.asJsonObject.str("deviceId") == id }
        add("pushDevices", b.deepCopy().put("employeeId", e.id))
    }
    fun unregisterPush(e: J, id: String) { db.arr("pushDevices").asList().removeIf { it.asJsonObject.str("deviceId") == id && it.asJsonObject.by(e) } }

    // ---- catalogue, stock, internal works, printing

    fun prices(q: String, onlyActive: Boolean) = all("priceItems").filter {
        (!onlyActive || it.bool("active") != false) && (q.isBlank() || listOf("name", "code").any { k -> it.str(k)?.contains(q.trim(), true) == true })
    }.map { it.pick("id", "name", "customerPrice", "companyPrice", "code") }
    fun stock(e: J, q: String) = all("stock").filter { it.at(branchOf(e)) && it.num("quantity") > 0 && it.str("name")!!.contains(q.trim(), true) }
        .map { it.pick("id", "name", "quantity", "unit") }

    private fun row(w: J) = w.pick("id", "bikeNumber", "name", "quantity", "totalPrice", "createdAt").put("master", emp(w.str("employeeId"))?.let(::lite))
    fun internalWorks(e: J, days: Int) = all("internalWorks")
        .filter { it.at(branchOf(e)) && inst(it.str("createdAt"))?.isAfter(now().minus(days.toLong(), ChronoUnit.DAYS)) == true }
        .sortedByDescending { it.str("createdAt") }.map(::row)
    /** Records one row per price item and answers with the rows created. */
    fun createInternalWork(e: J, b: J): List<J> {
        val bike = b.str("bikeNumber")?.trim()?.ifEmpty { null } ?: fail(400, "Укажите номер велосипеда")
        val items = b.getAsJsonArray("priceItemIds")?.map { price(it.asString) }.orEmpty().ifEmpty { fail(400, "Выберите работы") }
        val m = emp(b.str("employeeId"))?.takeIf { master(it) && active(it) } ?: fail(400, "Выберите мастера")
        return items.map { p ->
            row(add("internalWorks", obj("id" to uuid(), "branchId" to branchOf(e), "bikeNumber" to bike, "name" to p.str("name"), "quantity" to 1.0,
                "totalPrice" to p.num("companyPrice"), "priceItemId" to p.id, "employeeId" to m.id, "createdAt" to now())))
        }
    }

    fun printAgents(e: J) = all("printAgents").filter { it.at(branchOf(e)) }.map { it.pick("id", "enabled", "online") }
    fun printJob(e: J, b: J) {
        val r = repair(b.str("repairId") ?: fail(400, "Нет ремонта"), e)
        val agent = all("printAgents").firstOrNull { it.id == b.str("agentId") && it.at(branchOf(e)) } ?: fail(404, "Принтер не найден")
        if (agent.bool("enabled") == false || agent.bool("online") != true) fail(409, "Принтер недоступен")
        val key = b.str("requestKey") ?: fail(400, "Нет ключа запроса")
        if (all("printJobs").none { it.str("requestKey") == key })
            add("printJobs", obj("id" to uuid(), "repairId" to r.id, "agentId" to agent.id, "requestKey" to key, "createdAt" to now()))
    }

    // ---- biometric devices

    private fun publicKey(base64: String): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64)))
    private fun challenge(deviceId: String, purpose: String): J {
        val id = uuid()
        val c = obj("challengeId" to id, "deviceId" to deviceId, "payload" to "cybetix-device:$purpose:$deviceId:$id:${token()}", "expiresAt" to now().plus(5, ChronoUnit.MINUTES))
        challenges[id] = c.deepCopy().put("purpose", purpose)
        return c
    }
    /** Spends the challenge and checks the SHA256withECDSA signature over its payload with the device's key. */
    private fun proven(b: J, purpose: String): J {
        val c = challenges.remove(b.str("challengeId"))
        val d = all("devices").firstOrNull { it.id == c?.str("deviceId") }
        if (c == null || d == null || c.str("purpose") != purpose || c.str("deviceId") != b.str("deviceId") || inst(c.str("expiresAt"))!!.isBefore(now()))
            fail(401, "Запрос подтверждения устарел. Повторите.")
        val ok = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(publicKey(d.str("publicKey")!!)); update(c.str("payload")!!.toByteArray()); verify(Base64.getDecoder().decode(b.str("signature")))
            }
        }.getOrDefault(false)
        if (!ok) fail(401, "Подпись устройства не подтверждена")
        return d
    }
    fun prepare(e: J, b: J): J {
        val id = b.str("deviceId")?.ifBlank { null } ?: fail(400, "Нет идентификатора устройства")
        val key = b.str("publicKey").orEmpty()
        runCatching { publicKey(key) }.getOrElse { fail(400, "Неверный открытый ключ") }
        if (all("devices").any { it.id == id }) fail(409, "Устройство уже привязано")
        add("devices", obj("id" to id, "employeeId" to e.id, "name" to b.str("name"), "pushDeviceId" to b.str("pushDeviceId"), "publicKey" to key,
            "createdAt" to now(), "lastUsedAt" to null, "revokedAt" to null, "registered" to false, "revocationToken" to null))
        return challenge(id, "register")
    }
    fun register(e: J, b: J): J {
        val d = proven(b, "register")
        if (d.str("employeeId") != e.id) fail(403, "Устройство привязывает другой сотрудник")
        d.put("registered", true).put("revocationToken", token())
        return obj("deviceId" to d.id, "revocationToken" to d.str("revocationToken"))
    }
    fun bioChallenge(b: J) = all("devices").firstOrNull { it.id == b.str("deviceId") && it.bool("registered") == true && it.nil("revokedAt") }
        ?.let { challenge(it.id, "login") } ?: fail(401, "Устройство не привязано или отозвано")
    fun bioAuth(b: J): J {
        val d = proven(b, "login")
        if (!d.nil("revokedAt")) fail(401, "Устройство отозвано")
        val e = emp(d.str("employeeId"))?.takeIf(::active) ?: fail(401, "Сотрудник отключён")
        d.put("lastUsedAt", now())
        return issue(e.id).put("employee", profile(e)).put("deviceId", d.id)
            .put("revocationToken", if (b.bool("recoverRevocationToken") == true) d.str("revocationToken") else null)
    }
    fun trusted(e: J) = all("devices").filter { it.by(e) && it.bool("registered") == true && it.nil("revokedAt") }
        .map { it.pick("id", "name", "createdAt", "lastUsedAt", "revokedAt") }
    private fun revoke(d: J) { if (d.nil("revokedAt")) d.put("revokedAt", now()) }
    fun revokeOwn(e: J, id: String) = revoke(all("devices").firstOrNull { it.id == id && it.by(e) } ?: fail(404, "Устройство не найдено"))
    fun revokeByToken(b: J) {
        val d = all("devices").firstOrNull { it.id == b.str("deviceId") } ?: fail(404, "Устройство не найдено")
        if (d.str("revocationToken") == null || d.str("revocationToken") != b.str("token")) fail(403, "Неверный токен отзыва")
        revoke(d)
    }

    // ---- app release

    fun offer(b: J) {
        apkData = Base64.getDecoder().decode(b.str("apk"))
        db.put("release", b.pick("versionCode", "versionName", "minSdk"))
    }
    // The seeded release is the one the app has installed; no APK of it is held here, so it is described with no bytes.
    private fun apkBytes() = apkData ?: ByteArray(0)
    private fun apkName() = db.getAsJsonObject("release")?.let { "cybetix-master-${it.str("versionCode")}.apk" }
    fun apk(name: String) = apkBytes().takeIf { name == apkName() }
    fun latest(host: String): J {
        val release = db.getAsJsonObject("release") ?: fail(404, "Обновлений нет")
        val apk = apkBytes()
        return obj(
            "packageName" to "ru.cybetix.master", "versionCode" to release.get("versionCode"), "versionName" to release.get("versionName"),
            "apkUrl" to "https://$host/downloads/${apkName()}", "sha256" to MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
            "size" to apk.size, "minSdk" to (release.get("minSdk") ?: JsonPrimitive(26)),
        )
    }

    companion object {
        private val RELATIVE = Regex("""now(?:([+-]\d+)([mhd]))?""")

        /** Reads stubs/seed.json; strings like "now", "now-3d" or "now+2h" become timestamps. */
        fun load(): CrmState = CrmState(resolve(JsonParser.parseString(File("stubs/seed.json").readText())).asJsonObject)

        private fun resolve(e: JsonElement): JsonElement = when {
            e.isJsonObject -> e.asJsonObject.apply { entrySet().toList().forEach { (k, v) -> add(k, resolve(v)) } }
            e.isJsonArray -> JsonArray().apply { e.asJsonArray.forEach { add(resolve(it)) } }
            e.isJsonPrimitive && e.asJsonPrimitive.isString -> RELATIVE.matchEntire(e.asString)?.let { m ->
                val amount = m.groupValues[1].ifEmpty { "0" }.toLong()
                val unit = when (m.groupValues[2]) { "m" -> ChronoUnit.MINUTES; "h" -> ChronoUnit.HOURS; else -> ChronoUnit.DAYS }
                JsonPrimitive(now().plus(amount, unit).toString())
            } ?: e
            else -> e
        }
    }
}
