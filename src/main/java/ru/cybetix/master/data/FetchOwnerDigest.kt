package ru.cybetix.master.data

/** Текстовая сводка владельца за заданное число дней. */
internal suspend fun RepairApi.fetchOwnerDigest(days: Int): String = ownerDigest(days).text
