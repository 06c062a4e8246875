/*
 * Exposes the current shift status as a RepairApi extension delegating to shift().
 */
package ru.cybetix.master.data

import ru.cybetix.master.domain.ShiftStatus

suspend fun RepairApi.getShift(): ShiftStatus = shift()
