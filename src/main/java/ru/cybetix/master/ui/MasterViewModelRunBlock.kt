package ru.cybetix.master.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import retrofit2.HttpException
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.security.LocalAuthenticationRequired

internal class MasterViewModelRunBlock(
    private val action: suspend () -> Unit,
    private val model: MasterViewModel,
    private val currentGeneration: Int,
    private val kind: String,
) {
    suspend fun run() {
        try {
            action()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the generic catch so the coroutine still stops
            // instead of showing an error.
            throw cancelled
        } catch (expired: SessionExpired) {
            // A run superseded by a newer one, a lock or an expiry reports nothing.
            if (model.generation == currentGeneration && !model.onSessionRequired()) {
                // When no session can be reacquired, the whole state is replaced, dropping any
                // loaded data.
                model.mutableState.value = MasterState(error = expired.message)
            }
        } catch (required: LocalAuthenticationRequired) {
            model.onSessionRequired()
        } catch (exception: Exception) {
            if (model.generation != currentGeneration) return
            // A conflict means the selected repair changed on the server, so reload it.
            if (exception is HttpException && exception.code() == 409) model.state.value.selected?.id?.let { id ->
                runCatching { model.repository.repair(id) }.getOrNull()?.let { repair ->
                    model.mutableState.update { value -> value.copy(selected = repair) }
                }
            }
            val message = MasterViewModel.errorMessage(exception)
            model.mutableState.update {
                // The kind picks which error field shows the message; an unrecognised kind falls
                // back to error.
                when (kind) {
                    "branch" -> it.copy(error = message)
                    "scan" -> it.copy(scanError = message)
                    "catalog" -> it.copy(catalogError = message)
                    "logout", "mutation" -> it.copy(error = message)
                    else -> it.copy(error = message)
                }
            }
        } finally {
            // Only the run that still matches the model's generation clears the busy flags, so a
            // stale finish cannot unblock a newer run.
            if (model.generation == currentGeneration) model.mutableState.update {
                it.copy(busy = false, operation = null)
            }
        }
    }
}
