package ru.cybetix.master.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import ru.cybetix.master.data.SessionExpired

private class MasterViewModelOwnerBlock(
    private val work: suspend () -> Unit,
    private val model: MasterViewModel,
) {
    suspend fun run() {
        try {
            work()
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation still ends the coroutine rather than landing in the generic
            // Exception catch.
            throw cancelled
        } catch (expired: SessionExpired) {
            model.expired(expired)
        } catch (exception: Exception) {
            model.mutable.update { it.copy(ownerError = MasterViewModel.errorMessage(exception)) }
        } finally {
            // Runs on every outcome, including cancellation, so ownerAction never stays set.
            model.mutable.update { it.copy(ownerAction = null) }
        }
    }
}
