package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi

// Calls whose response body is not needed: the body is closed as soon as the call returns.

suspend fun accept(api: RepairApi, id: String) = api.accept(id).close()
