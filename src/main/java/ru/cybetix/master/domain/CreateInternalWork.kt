/*
 * Submits an internal work body and returns the resulting rows as a list.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.InternalWorkBody
import ru.cybetix.master.domain.InternalWorkRow

/**
 * The body is passed through unchanged.
 */
suspend fun RepairApi.createInternalWork(body: InternalWorkBody): List<InternalWorkRow> =
    createInternalWork(body)
