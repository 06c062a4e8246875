package ru.cybetix.master.data

/**
 * Поиск по прайсу; остальные параметры запроса — по умолчанию.
 */
internal suspend fun RepairApi.fetchPrices(query: String?) = prices(query.orEmpty())
