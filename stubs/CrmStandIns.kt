// Stand-in for the services behind the CRM that cannot be had here: its AI assistant and the
// RentProg fleet lookup. No model and no outside service stand behind these answers; each one is
// worked out by plain rules from the request and the stub's stored data (stubs/seed.json). The
// owner's statistics and repair insights at the end are computed from the stored repairs.
package ru.cybetix.master.stubs

import com.google.gson.JsonObject
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.ceil

private val ELECTRIC = listOf("аккум", "батаре", "контроллер", "мотор", "заря", "провод", "диспле", "фара", "не включ")
private val MECHANIC = listOf("тормоз", "цеп", "колес", "камер", "покрыш", "спиц", "руль", "педал", "переключ", "прокол", "вилк")
private val GENERIC = setOf("замена", "ремонт", "установка", "регулировка")

/** Word stems of a catalogue name, e.g. "Замена тормозных колодок" → "тормо", "колод". */
private fun stems(name: String) = Regex("[\\p{L}\\p{N}]+").findAll(name.lowercase()).map { it.value }
    .filter { it.length >= 4 && it !in GENERIC }.map { it.take((it.length - 2).coerceIn(3, 5)) }.toList()
/** True when the text names at least [need] of the item's stems (all, if it has fewer). */
private fun mentions(text: String, name: String, need: Int): Boolean {
    val s = stems(name); val t = text.lowercase()
    return s.isNotEmpty() && s.count { t.contains(it) } >= minOf(need, s.size)
}

internal fun CrmState.aiOn() = settings.bool("aiEnabled") ?: false
private fun CrmState.aiCall(e: J, kind: String): String {
    if (!aiOn()) fail(503, "ИИ-помощник отключён")
    return add("aiCalls", obj("id" to uuid(), "kind" to kind, "employeeId" to e.id, "accepted" to null, "createdAt" to now())).id
}
private fun CrmState.aiRepair(e: J, b: J) = repair(b.str("repairId") ?: fail(400, "Нет ремонта"), e)
internal fun CrmState.aiAccepted(e: J, id: String, b: J) {
    val call = all("aiCalls").firstOrNull { it.id == id && it.by(e) } ?: fail(404, "Запрос к ИИ не найден")
    call.put("accepted", b.bool("accepted") ?: false)
}

internal fun CrmState.bike(number: String?) = all("bikes").firstOrNull { number != null && it.str("bikeNumber").equals(number.trim(), true) }
private fun CrmState.bikeIn(text: String) = all("bikes").firstOrNull {
    Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(it.str("bikeNumber")!!) + "(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE).containsMatchIn(text)
}
private fun CrmState.models() = (all("bikes") + all("repairs")).mapNotNull { it.str("bikeModel")?.ifBlank { null } }.distinct().sortedByDescending { it.length }

/** Bike number, model, specialization and urgency picked out of the story text. */
internal fun CrmState.aiIntake(e: J, b: J): J {
    val text = b.str("text")?.trim().orEmpty().ifEmpty { fail(400, "Пустой рассказ") }
    val low = text.lowercase()
    val known = bikeIn(text)
    val model = known?.str("bikeModel") ?: models().firstOrNull { text.contains(it, true) }
    val rest = model?.let { text.replace(it, "", true) } ?: text
    val number = known?.str("bikeNumber") ?: Regex("""(?<!\d)\d{3,6}(?!\d)""").find(rest)?.value
    val spec = when {
        ELECTRIC.any(low::contains) -> "ELECTRICIAN"
        MECHANIC.any(low::contains) -> "MECHANIC"
        else -> "UNIVERSAL"
    }
    return obj(
        "bikeNumber" to number, "bikeModel" to model,
        "issueDescription" to text, "requiredSpecialization" to spec, "isCompanyBike" to known?.let { true },
        "urgency" to if (low.contains("срочн")) "HIGH" else "NORMAL", "callId" to aiCall(e, "intake"),
    )
}

/** Active catalogue jobs and in-stock parts of the repair's branch that the text names. */
private fun CrmState.picks(r: J, text: String, need: Int, reason: String) = all("priceItems").filter { it.bool("active") != false && mentions(text, it.str("name")!!, need) }
    .map { obj("priceItemId" to it.id, "name" to it.str("name"), "quantity" to 1.0, "reason" to reason, "manual" to false) } to
    all("stock").filter { it.str("branchId") == r.str("branchId") && it.num("quantity") > 0 && mentions(text, it.str("name")!!, need) }
        .map { obj("name" to it.str("name"), "quantity" to 1.0, "reason" to reason, "inventoryItemId" to it.id) }

internal fun CrmState.aiDictation(e: J, b: J): J {
    val text = b.str("text").orEmpty()
    val (jobs, parts) = picks(aiRepair(e, b), text, 2, "названо в диктовке")
    return obj("callId" to aiCall(e, "dictation"), "jobs" to jobs, "parts" to parts, "noParts" to text.contains("без запчаст", true))
}

/** Looser match against the repair's issue description. */
internal fun CrmState.aiSuggestWork(e: J, b: J): J {
    val r = aiRepair(e, b)
    val (works, parts) = picks(r, r.str("issueDescription").orEmpty(), 1, "по описанию неисправности")
    return obj("callId" to aiCall(e, "suggest-work"), "works" to works, "parts" to parts, "notes" to "Работ: ${works.size}, запчастей: ${parts.size}")
}

/** Checks by the repair's specialization and faults recorded for the same model. */
internal fun CrmState.aiTips(e: J, b: J): J {
    val r = aiRepair(e, b)
    val checks = when (r.str("requiredSpecialization")) {
        "ELECTRICIAN" -> listOf("Напряжение аккумулятора", "Разъёмы контроллера")
        "MECHANIC" -> listOf("Тормозные колодки", "Износ цепи")
        else -> listOf("Тормоза", "Аккумулятор")
    }
    val faults = all("repairs").filter { it.id != r.id && it.str("bikeModel") != null && it.str("bikeModel").equals(r.str("bikeModel"), true) }
        .mapNotNull { it.str("issueDescription") }.distinct().take(5)
    return obj("callId" to aiCall(e, "model-tips"), "checks" to checks, "commonFaults" to faults)
}

/** Looks at the stored bytes only: a JPEG of a reasonable size passes. */
internal fun CrmState.aiPhotoCheck(e: J, b: J): J {
    val r = aiRepair(e, b)
    val data = photo(r.id, b.str("photoId").orEmpty(), e).data
    val problems = listOfNotNull(
        "файл не JPEG".takeIf { data.size < 2 || data[0] != 0xFF.toByte() || data[1] != 0xD8.toByte() },
        "слишком маленькое фото".takeIf { data.size < 20_000 },
    )
    return obj("callId" to aiCall(e, "photo-check"), "ok" to problems.isEmpty(), "problems" to problems)
}

/** The message to the customer ("status") or the staff's repair report ("report"), filled in from the repair. */
internal fun CrmState.aiClientMessage(e: J, b: J): J {
    val r = aiRepair(e, b)
    val bike = listOfNotNull(r.str("bikeModel"), r.str("bikeNumber")?.let { "№$it" }).joinToString(" ").ifEmpty { "велосипед" }
    fun count(q: Double) = q.toString().removeSuffix(".0")
    val text = if (b.str("kind") == "report") {
        val jobs = r.objs("jobs").filter { it.nil("cancelledAt") }.map { "${it.str("name")} × ${count(it.num("quantity"))}" }
        val parts = r.objs("parts").filter { it.nil("returnedAt") }.map { "${it.str("nameSnapshot")} × ${count(it.num("quantity"))}" }
        "Отчёт по заказу №${r.str("repairNumber")} ($bike). Работы: ${jobs.joinToString().ifEmpty { "нет" }}. " +
            "Запчасти: ${parts.joinToString().ifEmpty { "нет" }}. Итого: ${money(sums(r).let { it.first + it.second })} ₽."
    } else "Здравствуйте${r.str("customerName")?.let { ", $it" } ?: ""}! Статус заказа №${r.str("repairNumber")} ($bike): ${LABELS[r.str("status")]}."
    return obj("callId" to aiCall(e, "client-message"), "text" to text)
}

/** Counts of the caller's branch repairs by status. */
internal fun CrmState.aiAsk(e: J, b: J): J {
    val question = b.str("question")?.trim().orEmpty().ifEmpty { fail(400, "Задайте вопрос") }
    aiCall(e, "ask")
    val rows = all("repairs").filter { it.at(branchOf(e)) }.groupingBy { it.str("status")!! }.eachCount()
        .map { (status, count) -> obj("label" to (LABELS[status] ?: status), "value" to count.toString()) }
    return obj("title" to question, "rows" to rows)
}

/** The bike whose number appears in the uploaded bytes or file name (e.g. in a JPEG comment). */
internal fun CrmState.aiBikePhoto(e: J, parts: Map<String, Part>): J {
    val file = parts["file"] ?: fail(400, "Нет файла фото")
    aiCall(e, "intake-photo")
    val found = bikeIn(String(file.data, Charsets.ISO_8859_1) + " " + file.filename.orEmpty())
    return obj("bikeNumber" to found?.str("bikeNumber"), "bikeModel" to found?.str("bikeModel"))
}

internal fun CrmState.ownerDigest(e: J, days: Int): J {
    val week = ownerWeek(e, days)
    aiCall(e, "owner-digest")
    val text = week.objs("branches").joinToString("\n") {
        "${it.str("branch")}: принято ${it.str("accepted")}, выдано ${it.str("issued")}, выручка ${money(it.num("revenue"))} ₽, " +
            "средний чек ${money(it.num("avgCheck"))} ₽, зависших ${it.str("stale")}."
    }
    return obj("text" to "Сводка за $days дн.\n$text")
}

// ---- statistics and insights from the stored repairs

private fun CrmState.shape(rows: List<J>, from: Instant, to: Instant): J {
    fun within(key: String, r: J) = inst(r.str(key))?.let { !it.isBefore(from) && it.isBefore(to) } == true
    val issued = rows.filter { it.str("status") == "ISSUED" && within("completedAt", it) }
    val revenue = round2(issued.sumOf { sums(it).let { s -> s.first + s.second } })
    val repeat = issued.count { r -> r.str("bikeNumber") != null && rows.any { it !== r && it.str("bikeNumber") == r.str("bikeNumber") && it.str("acceptedAt")!! < r.str("acceptedAt")!! } }
    return obj("accepted" to rows.count { within("acceptedAt", it) }, "issued" to issued.size, "revenue" to revenue,
        "avgCheck" to if (issued.isEmpty()) 0.0 else round2(revenue / issued.size), "repeatShare" to if (issued.isEmpty()) 0.0 else round2(repeat.toDouble() / issued.size))
}

/** Per branch of the staff member: this period against the one before it. */
internal fun CrmState.ownerWeek(e: J, days: Int): J {
    if (!staff(e)) fail(403, "Доступно владельцу и администратору")
    val to = now(); val from = to.minus(days.toLong(), ChronoUnit.DAYS)
    return obj("days" to days, "branches" to branchIds(e).map { b ->
        val rows = all("repairs").filter { it.str("branchId") == b }
        shape(rows, from, to).put("branch", all("branches").first { it.id == b }.str("name"))
            .put("stale", rows.count { it.str("status") in ACTIVE && inst(it.str("acceptedAt"))?.isBefore(to.minus(7, ChronoUnit.DAYS)) == true })
            .put("before", shape(rows, from.minus(days.toLong(), ChronoUnit.DAYS), from))
    })
}

/** Earlier repairs of the same model or bike: counts, usual jobs and parts, time taken, warranty. */
internal fun CrmState.insight(number: String?, model: String?, except: String? = null): J {
    val n = number?.trim().orEmpty(); val m = model?.trim().orEmpty()
    val similar = all("repairs").filter {
        it.id != except && ((m.isNotEmpty() && it.str("bikeModel").equals(m, true)) || (n.isNotEmpty() && it.str("bikeNumber").equals(n, true)))
    }
    fun usual(list: String, field: String) = similar.flatMap { it.objs(list) }.groupingBy { it.str(field)!! }.eachCount()
        .entries.sortedByDescending { it.value }.take(5).map { obj("name" to it.key, "count" to it.value) }
    val hours = similar.filter { it.str("status") == "ISSUED" }.mapNotNull { r ->
        val a = inst(r.str("acceptedAt")); val c = inst(r.str("completedAt"))
        if (a == null || c == null) null else Duration.between(a, c).toMinutes() / 60.0
    }
    val warranty = now().minus((settings.num("warrantyDays").takeIf { it > 0 } ?: 14.0).toLong(), ChronoUnit.DAYS)
    val previous = similar.filter { n.isNotEmpty() && it.str("bikeNumber").equals(n, true) }.sortedByDescending { it.num("repairNumber") }.map { r ->
        val issuedAt = r.str("completedAt")?.takeIf { r.str("status") == "ISSUED" }
        obj("id" to r.id, "repairNumber" to r.num("repairNumber").toInt(), "issuedAt" to issuedAt, "underWarranty" to (inst(issuedAt)?.isAfter(warranty) == true))
    }
    return obj("similarCount" to similar.size, "estimateHours" to hours.takeIf { it.isNotEmpty() }?.let { ceil(it.average()).toInt() },
        "usualWorks" to usual("jobs", "name"), "usualParts" to usual("parts", "nameSnapshot"), "previous" to previous)
}

/** RentProg stand-in: the seed's fleet list; a rental is active while now lies within it. */
internal fun CrmState.lookupBike(number: String): J {
    val b = bike(number) ?: return obj("configured" to true, "found" to false, "message" to "Велосипед №${number.trim()} не найден в RentProg")
    val rental = b.getAsJsonObject("rental")?.deepCopy()?.let { r ->
        val t = now()
        r.put("active", inst(r.str("startsAt"))?.isAfter(t) == false && inst(r.str("endsAt"))?.isBefore(t) != true)
    }
    return obj("configured" to true, "found" to true, "bike" to b.pick("bikeNumber", "bikeModel", "serialNumber"), "rental" to rental)
}
