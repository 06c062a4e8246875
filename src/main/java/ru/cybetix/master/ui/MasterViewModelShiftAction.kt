/*
 * Runs one shift or break action, stores the returned status and a confirmation message in the
 * state, then refreshes the overview.
 */
package ru.cybetix.master.ui

import kotlinx.coroutines.flow.update

internal suspend fun MasterViewModel.runShiftAction(kind: String) {
    // Any unrecognised kind ends a break, both here and in the message below.
    val shift = when (kind) {
        "start" -> repository.startShift()
        "breakStart" -> repository.startBreak()
        "end" -> repository.endShift()
        else -> repository.endBreak()
    }
    mutableState.update {
        it.copy(
            shift = shift,
            message = when (kind) {
                "start" -> "Смена начата"
                "breakStart" -> "Обед начат"
                "end" -> "Смена завершена"
                else -> "Вы вернулись с обеда"
            },
        )
    }
    // A failed refresh is ignored; the shift change has already been applied.
    runCatching { loadOverview() }
}
