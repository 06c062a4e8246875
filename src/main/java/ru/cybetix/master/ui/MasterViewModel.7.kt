package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.domain.RepairRepository

class MasterViewModel(
    val repository: RepairRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(MasterState())
    val state = _state.asStateFlow()

    /**
     * Only the generic Exception branch sets state.error; the kind label goes unused in the shown
     * code.
     */
    private fun run(kind: String, action: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                // Отмену не превращаем в ошибку.
                throw e
            } catch (expired: SessionExpired) {
                // Сессия истекла — возвращаем на экран входа.
                toLogin()
            } catch (e: Exception) {
                _state.update { it.copy(error = errorMessage(e)) }
            }
        }
    }

    /**
     * Распознать номер и модель велосипеда по фото. Ошибка распознавания не прерывает
     * приём: её текст показывается рядом с фото, номер можно ввести вручную.
     * Если номер распознан, по нему сразу ищется велосипед.
     */
    fun readBikePhoto(jpeg: ByteArray) = run("bikephoto") {
        // Новое фото сбрасывает прошлый результат.
        _state.update {
            it.copy(
                photoBikeRead = null,
                photoBikeNote = null,
            )
        }
        // With AI off, the photo is not sent for recognition at all; only a hint for manual entry
        // is shown.
        if (!state.value.aiEnabled) {
            _state.update {
                it.copy(
                    photoBikeNote = "Фото сохранится вместе с ремонтом. Номер введите вручную.",
                )
            }
            return@run
        }
        try {
            val parsed = repository.aiBikePhoto(jpeg)
            // A note is set even when nothing was recognised, so the user always gets a hint next
            // to the photo.
            val note = if (parsed.bikeNumber == null && parsed.bikeModel == null) {
                "Номер на фото не найден — введите его вручную"
            } else {
                "Распознано: проверьте номер и модель"
            }
            _state.update {
                it.copy(
                    photoBikeRead = parsed,
                    photoBikeNote = note,
                )
            }
            if (!parsed.bikeNumber.isNullOrBlank()) {
                // Неудачный поиск по номеру не считается ошибкой чтения фото.
                val lookup = runCatching { repository.lookupBike(parsed.bikeNumber) }.getOrNull()
                _state.update {
                    it.copy(
                        photoBike = lookup,
                        photoBikeError = null,
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate so the launched coroutine stops, rather than being shown
            // as a photo note.
            throw e
        } catch (expired: SessionExpired) {
            // An expired session is rethrown so the outer handler in run sends the user to login
            // instead of showing it as a photo note.
            throw expired
        } catch (e: Exception) {
            // Recognition errors stay next to the photo instead of in the shared error field.
            _state.update {
                it.copy(photoBikeNote = errorMessage(e))
            }
        }
    }

    /** Сбросить результат чтения фото и подпись к нему. */
    fun clearBikeRead() {
        _state.update {
            it.copy(
                photoBikeRead = null,
                photoBikeNote = null,
            )
        }
    }

}
