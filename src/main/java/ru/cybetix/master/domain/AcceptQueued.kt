/*
 * Runs acceptQueued for id and closes the response without reading it.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi

suspend fun acceptQueued(api: RepairApi, id: String) = api.acceptQueued(id).close()
