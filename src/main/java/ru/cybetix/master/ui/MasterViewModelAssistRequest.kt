package ru.cybetix.master.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.cybetix.master.data.SessionExpired

/**
 * Any kind not listed, including misspelt ones, falls through to the tips request.
 */
private suspend fun MasterViewModel.assistRequest(kind: String, repairId: String, text: String?) {
    try {
        when (kind) {
            "dictation" -> mutable.update { it.copy(dictation = repository.aiDictation(repairId, text.orEmpty())) }
            "works" -> mutable.update { it.copy(suggestion = repository.aiSuggestWork(repairId)) }
            "report", "message" -> {
                // A "message" request asks for the client message with purpose "status".
                val purpose = if (kind == "report") "report" else "status"
                mutable.update { it.copy(message = repository.aiClientMessage(repairId, purpose)) }
            }

            else -> mutable.update { it.copy(tips = repository.aiTips(repairId)) }
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error.
        throw error
    } catch (error: SessionExpired) {
        expired(error)
    } catch (error: Exception) {
        mutable.update { it.copy(error = MasterViewModel.errorMessage(error)) }
    } finally {
        // Runs on every outcome, cancellation included, so the loading flag is always cleared.
        mutable.update { it.copy(isLoading = false) }
    }
}
