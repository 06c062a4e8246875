package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.domain.RepairRepository

class MasterViewModel(val repository: RepairRepository) : ViewModel() {

    private val mutable = MutableStateFlow(MasterState())
    val state: StateFlow<MasterState> = mutable.asStateFlow()

    fun readStory(text: String) {
        // Only one story read runs at a time. The busy flag is set before launching, so a second
        // tap returns here.
        if (state.value.assistBusy) return
        // Clears the previous intake and error so stale results never show beside the new request.
        mutable.update { it.copy(assistMode = "story", assistBusy = true, assistError = null, aiIntake = null) }
        viewModelScope.launch {
            try {
                val intake = repository.aiIntake(text)
                // The intake is published before the acknowledgement, so the user sees it even if
                // that call fails.
                mutable.update { it.copy(assistMode = null, aiIntake = intake) }
                // Acknowledge the call; a failure here must not hide the parsed intake.
                val callId = intake.callId
                if (callId != null) {
                    runCatching { repository.aiAccepted(callId, true) }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being shown as an
                // error.
                throw e
            } catch (e: SessionExpired) {
                expired(e)
            } catch (e: Exception) {
                mutable.update { it.copy(assistError = errorMessage(e)) }
            } finally {
                // Runs on success, failure and cancellation, so the busy flag is always released.
                mutable.update { it.copy(assistBusy = false) }
            }
        }
    }

    fun storyApplied() {
        mutable.update { it.copy(aiIntake = null) }
    }

    fun closeStory() {
        mutable.update { it.copy(assistMode = null, assistError = null) }
    }

    fun loadIntakeInsight(number: String, model: String) {
        // Too little input to look anything up: drop the stale insight.
        if (number.trim().length < 2 && model.trim().length < 3) {
            mutable.update { it.copy(intakeInsight = null) }
            return
        }
        viewModelScope.launch {
            // A failed lookup yields a null insight instead of an error message.
            val insight = runCatching { repository.intakeInsight(number.trim(), model.trim()) }.getOrNull()
            mutable.update { it.copy(intakeInsight = insight) }
        }
    }

    /** Runs one owner action at a time; [kind] marks which one is in progress. */
    private fun owner(kind: String, work: suspend () -> Unit) {
        // Rejects a new owner action while another is running.
        if (state.value.ownerBusy != null) return
        mutable.update { it.copy(ownerBusy = kind, ownerError = null) }
        viewModelScope.launch {
            try {
                work()
            } catch (e: CancellationException) {
                // Keeps cancellation propagating.
                throw e
            } catch (e: SessionExpired) {
                expired(e)
            } catch (e: Exception) {
                mutable.update { it.copy(ownerError = errorMessage(e)) }
            } finally {
                mutable.update { it.copy(ownerBusy = null) }
            }
        }
    }
}
