package ru.cybetix.master.data

/** Страница уведомлений по номеру. */
internal suspend fun RepairApi.fetchNotifications(page: Int) = notifications(page)
