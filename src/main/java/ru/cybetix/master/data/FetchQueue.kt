/*
 * Returns the queue call's list of QueueItem unchanged, with no filtering or paging.
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.QueueItem

suspend fun RepairApi.fetchQueue(): List<QueueItem> = queue()
