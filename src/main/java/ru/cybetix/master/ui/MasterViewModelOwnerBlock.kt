/*
 * Runs one suspended owner action for the view model. A session expiry is passed to model.expired,
 * and any other exception becomes ownerError. Cancellation is rethrown so the coroutine still
 * stops.
 */
package ru.cybetix.master.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import ru.cybetix.master.data.SessionExpired

internal class MasterViewModelOwnerBlock(
    private val work: suspend () -> Unit,
    private val model: MasterViewModel,
) {
    suspend fun run() {
        try {
            work()
        } catch (cancelled: CancellationException) {
            // Rethrowing here keeps cancellation from being shown as an ownerError.
            throw cancelled
        } catch (expired: SessionExpired) {
            model.expired(expired)
        } catch (exception: Exception) {
            model.mutableState.update { it.copy(ownerError = MasterViewModel.errorMessage(exception)) }
        } finally {
            // Runs on every outcome, including cancellation, so ownerBusy never stays set.
            model.mutableState.update { it.copy(ownerBusy = null) }
        }
    }
}
