package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.domain.CreateRepairBody
import ru.cybetix.master.domain.InternalWorkBody
import ru.cybetix.master.domain.RepairRepository

class MasterViewModel(val repository: RepairRepository = RepairRepository()) : ViewModel() {

    fun createRepair(
        body: CreateRepairBody,
        photo: ByteArray?,
    ) {
        run("mutation") {
            val created = repository.createRepair(body)
            val messages = mutableListOf<String>()
            if (photo != null) {
                // Cancellation and SessionExpired are rethrown so that run sees them. Any other
                // upload failure only adds a note, because the repair already exists.
                try {
                    repository.upload(created.id, photo, "BEFORE_BIKE")
                } catch (t: CancellationException) {
                    throw t
                } catch (e: SessionExpired) {
                    throw e
                } catch (_: Exception) {
                    // Ремонт уже создан, поэтому ошибку фото только показываем пользователю.
                    messages += "фото не сохранилось, добавьте его в карточке"
                }
            }
            // A non-null result from printQr is added to the notice. With a failed photo and
            // number 12, info reads "Ремонт №12 создан; фото не сохранилось, добавьте его в
            // карточке".
            repository.printQr(created.id)?.let { messages += it }
            // Cached detail, photos, works, history and comments are cleared so the next screen
            // loads them for the new card, not the previously selected one.
            mutable.update {
                it.copy(
                    selected = created,
                    selectedId = created.id,
                    picks = emptyList(),
                    info = "Ремонт №" + created.repairNumber + " создан" +
                        messages.joinToString("") { message -> "; " + message },
                    detail = null,
                    photos = null,
                    works = null,
                    history = null,
                    comments = null,
                )
            }
            // A failed overview refresh is swallowed, so a repair that was created is not reported
            // as an error.
            runCatching { loadOverview() }
        }
    }

    fun loadInternalChoices() {
        run("catalog") {
            val masters = repository.masters()
            // Results are filtered again on the client, ignoring case. Items with a null code are
            // dropped.
            val dopItems = repository.prices("DOP-").filter {
                it.code?.startsWith("DOP-", ignoreCase = true) == true
            }
            mutable.update { it.copy(mastersList = masters, dopPrices = dopItems) }
        }
    }

    fun createInternalWork(body: InternalWorkBody) {
        run("mutation") {
            val created = repository.createInternalWork(body)
            // If the reload fails, the previous maintenance list stays and the work is still
            // reported as recorded.
            val refreshed = runCatching { repository.internalWorks() }.getOrNull()
            mutable.update {
                it.copy(
                    maintenance = refreshed ?: it.maintenance,
                    info = "Записано: №" + body.bikeNumber + " — " +
                        created.joinToString { item -> item.name } +
                        (created.firstOrNull()?.master?.let { master -> " · " + master.fullName } ?: ""),
                )
            }
        }
    }

    // AI-помощник по выбранной карточке; повторный запрос не стартует, пока идёт текущий.
    fun assist(kind: String, text: String? = null) {
        // Nothing happens when no card is selected.
        val id = state.value.selected?.id ?: return
        if (state.value.assistBusy) return
        mutable.update {
            it.copy(
                assistKind = kind,
                assistBusy = true,
                assistResult = null,
                assistHours = null,
                assistIncidentId = null,
                assistDraft = null,
                assistWorkType = null,
            )
        }
        viewModelScope.launch {
            assistAction(kind, this@MasterViewModel, id, text)
        }
    }

    fun closeAssist() = mutable.update {
        it.copy(
            assistKind = null,
            assistResult = null,
            assistHours = null,
            assistIncidentId = null,
            assistDraft = null,
            assistWorkType = null,
        )
    }
}

private suspend fun assistAction(
    kind: String,
    model: MasterViewModel,
    incidentId: String,
    description: String?,
) {
    // Any kind other than "hours" or "draft" runs diagnose.
    val result = when (kind) {
        "hours" -> "Нормочасы: " + model.repository.hours(incidentId)
        "draft" -> model.repository.draft(incidentId, description)
        else -> model.repository.diagnose(incidentId, description)
    }
    // assistIncidentId records which card the result belongs to. The hours and draft results
    // survive other kinds of requests.
    model.mutable.update {
        it.copy(
            assistResult = result,
            assistHours = if (kind == "hours") result else it.assistHours,
            assistDraft = if (kind == "draft") result else it.assistDraft,
            assistIncidentId = incidentId,
            assistBusy = false,
        )
    }
}
