package ru.cybetix.master.data

/** Показатели владельца за заданное число дней. */
internal suspend fun RepairApi.fetchOwnerWeek(days: Int) = ownerWeek(days)
