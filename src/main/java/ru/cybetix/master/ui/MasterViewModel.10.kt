package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cybetix.master.domain.RepairRepository
import ru.cybetix.master.domain.photoKinds

class MasterViewModel(val repository: RepairRepository) : ViewModel() {

    private val mutable = MutableStateFlow(MasterState(loading = true))
    private val state: StateFlow<MasterState> = mutable

    fun loadOwnerWeek(days: Int) = owner("week") {
        val week = repository.ownerWeek(days)
        mutable.update { it.copy(ownerWeek = week) }
    }

    fun ownerDigest(days: Int) = owner("digest") {
        val digest = repository.ownerDigest(days)
        mutable.update { it.copy(ownerDigest = digest) }
    }

    fun ownerAsk(question: String) = owner("ask") {
        val answer = repository.aiAsk(question)
        mutable.update { it.copy(ownerAsk = answer) }
    }

    fun assistAccepted(callId: String?) {
        if (callId == null) return
        // A null callId means there is nothing to acknowledge; failures of the acknowledgement are
        // swallowed.
        viewModelScope.launch { runCatching { repository.aiAccepted(callId, true) } }
    }

    // Runs the assistant check on the latest photo of this kind and warns when it finds problems.
    fun checkPhoto(repairId: String, kind: String) {
        viewModelScope.launch {
            val photo = runCatching { repository.photos(repairId) }.getOrNull()
                ?.lastOrNull { it.kind == kind } ?: return@launch
            // Any failure while listing photos or running the check ends the coroutine silently;
            // no error is shown, and a photo of another kind never triggers a check.
            val check = runCatching { repository.aiPhotoCheck(repairId, photo.id) }.getOrNull()
                ?: return@launch
            // Only a failed check writes to state, so a passing photo leaves any earlier error in
            // place.
            if (!check.ok) mutable.update {
                val name = photoKinds.firstOrNull { item -> item.first == kind }?.second.orEmpty()
                // When the check reports no problem text, a fixed low-quality message stands in,
                // so the warning never ends with an empty reason.
                it.copy(error = "Фото $name: ${check.problems.joinToString("; ").ifBlank { "качество низкое" }}. Лучше переснять.")
            }
        }
    }

    /**
     * The whole state is replaced, not copied, so data loaded for the previous branch cannot leak
     * into the new one before loadOverview refills it.
     */
    fun branch(id: String) = run("branch") { repository.switchBranch(id); mutable.update { MasterState(loading = true, tab = 3, ownerMode = true, busy = "branch") }; loadOverview() }

    companion object {
        fun factory(repository: RepairRepository) = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return MasterViewModel(repository) as T
            }
        }
    }
}
