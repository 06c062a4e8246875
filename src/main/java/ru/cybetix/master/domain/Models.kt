/*
 * Holds shared domain lookup data: status codes mapped to Russian labels, kept in insertion order
 * by the linked map; photo kind codes paired with captions; and a staff role check.
 */
package ru.cybetix.master.domain

/** Русские названия статусов. */
val statusLabels = linkedMapOf(
    "ACCEPTED" to "Принят",
    "DIAGNOSTICS" to "Диагностика",
    "IN_PROGRESS" to "В работе",
    "WAITING_PART" to "Ждёт запчасть",
    "READY_FOR_REVIEW" to "На проверке",
    "READY" to "Готов",
    "ISSUED" to "Выдан",
    "CANCELLED" to "Отменён",
)

/** Типы фото и их подписи. */
val photoKinds = listOf(
    "BEFORE_BIKE" to "Электровелосипед",
    "BEFORE_DEFECT" to "Поломка",
    "AFTER_BIKE" to "Электровелосипед после ремонта",
    "AFTER_DEFECT" to "Результат ремонта",
)

/**
 * True only for the exact, case-sensitive role strings OWNER or ADMIN.
 */
fun Employee.isStaff() = role == "OWNER" || role == "ADMIN"
