package ru.cybetix.master.data

/**
 * Список доступных агентов печати.
 */
internal suspend fun RepairApi.fetchPrintAgents() = printAgents()
