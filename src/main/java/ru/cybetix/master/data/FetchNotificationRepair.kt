package ru.cybetix.master.data

/** Карточка ремонта из уведомления. */
internal suspend fun RepairApi.fetchNotificationRepair(id: String) = notificationRepair(id)
