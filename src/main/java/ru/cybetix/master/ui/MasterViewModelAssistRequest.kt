/*
 * Runs one assistant request chosen by kind and stores the answer in its own state field. Session
 * expiry goes to expired, other failures set assistError, and assistBusy is cleared on every exit.
 */
package ru.cybetix.master.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.cybetix.master.data.SessionExpired

internal suspend fun MasterViewModel.assistRequest(kind: String, repairId: String, text: String?) {
    try {
        // Any kind not listed here falls back to tips.
        when (kind) {
            "dictation" -> mutableState.update { it.copy(assistDictation = repository.aiDictation(repairId, text.orEmpty())) }
            "works" -> mutableState.update { it.copy(assistWorks = repository.aiSuggestWork(repairId)) }
            "report", "message" -> {
                val purpose = if (kind == "report") "report" else "status"
                mutableState.update { it.copy(assistMessage = repository.aiClientMessage(repairId, purpose)) }
            }

            else -> mutableState.update { it.copy(assistTips = repository.aiTips(repairId)) }
        }
    } catch (error: CancellationException) {
        // CancellationException is an Exception, so it is rethrown first; otherwise cancellation
        // would show up as an error.
        throw error
    } catch (error: SessionExpired) {
        expired(error)
    } catch (error: Exception) {
        mutableState.update { it.copy(assistError = MasterViewModel.errorMessage(error)) }
    } finally {
        mutableState.update { it.copy(assistBusy = false) }
    }
}
