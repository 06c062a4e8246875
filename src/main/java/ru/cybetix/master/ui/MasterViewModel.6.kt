package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.domain.BikeLookup
import ru.cybetix.master.domain.Repair
import ru.cybetix.master.domain.RepairRepository

// Actions that change the selected repair and the bike lookup. Other members of
// this class that these actions use:
//   val state: StateFlow<MasterState>
//   private fun run(kind: String, action: suspend () -> Unit)
//   suspend fun loadOverview()
//   private suspend fun loadDetail(id: String)
//   companion object { fun errorMessage(e: Throwable): String }
class MasterViewModel(val repository: RepairRepository) : ViewModel() {
    private val mutable = MutableStateFlow(MasterState())

    // Accepts by QR token when the repair has one, otherwise by id.
    fun acceptSelected() {
        mutate({ repair ->
            if (repair.qrAcceptToken != null) {
                repository.acceptQr(repair.qrAcceptToken)
            } else {
                repository.accept(repair.id)
            }
        })
    }

    // Runs the action on the selected repair, then reloads its detail and the overview.
    // A failed reload only changes the message, since the change itself was saved.
    fun mutate(action: suspend (Repair) -> Unit, success: (() -> Unit)? = null) {
        run("mutation") {
            // With nothing selected the mutation is skipped silently and no message is set.
            val repair = state.value.selected ?: return@run
            action(repair)
            // The success callback runs right after the action is saved, before any reload, so a
            // failing reload never prevents it.
            success?.invoke()
            try {
                loadDetail(repair.id)
                loadOverview()
                mutable.update { it.copy(message = "Сохранено в CybeTix") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: SessionExpired) {
                throw e
            } catch (e: Exception) {
                mutable.update {
                    it.copy(
                        message = "Изменение сохранено. Не удалось обновить данные — нажмите «Обновить»."
                    )
                }
            }
        }
    }

    fun lookupBike(number: String) {
        // A blank number clears the previous result and error without calling the repository.
        if (number.isBlank()) {
            mutable.update { it.copy(lookup = null, lookupError = null) }
            return
        }
        run("lookup") {
            try {
                val lookup: BikeLookup = repository.lookupBike(number)
                mutable.update { it.copy(lookup = lookup, lookupError = null) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: SessionExpired) {
                throw e
            } catch (e: Exception) {
                // The old lookup result is dropped so a stale bike is never shown next to the new
                // error.
                mutable.update { it.copy(lookup = null, lookupError = errorMessage(e)) }
            }
        }
    }

    fun clearLookup() {
        mutable.update { it.copy(lookup = null, lookupError = null) }
    }
}
