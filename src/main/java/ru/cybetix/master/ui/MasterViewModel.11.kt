package ru.cybetix.master.ui

import androidx.lifecycle.ViewModel
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import retrofit2.HttpException
import ru.cybetix.master.domain.RepairRepository

class MasterViewModel(
    val repository: RepairRepository
) : ViewModel() {

    private val _state = MutableStateFlow(MasterState(isLoggedIn = repository.isLoggedIn))

    /** Колбэк, вызываемый перед logout. */
    var onBeforeLogout: suspend () -> Unit = {}

    fun logout() {
        run("logout") {
            try {
                // The hook runs before the repository logout, and if it throws, the repository
                // logout is skipped but the state still resets.
                onBeforeLogout()
                repository.logout()
            } finally {
                // Состояние сбрасывается и при ошибке выхода.
                _state.value = MasterState(loggedOut = true)
            }
        }
    }

    companion object {
        /**
         * Maps an exception to user-facing text. HTTP 429 gets a fixed rate-limit message.
         */
        fun errorMessage(e: Exception): String = when (e) {
            is HttpException -> if (e.code() == 429) {
                "Слишком много запросов. Подождите минуту и повторите."
            } else {
                // Any parse failure, such as an empty or non-JSON body, a non-object root or a
                // non-string `message`, falls through to the generic text with the HTTP code.
                runCatching {
                    // Показываем только поле `message` из тела ошибки.
                    val msg = e.response()?.errorBody()?.string().orEmpty()
                        .let { JsonParser.parseString(it).asJsonObject.get("message") }
                    // An array `message` becomes one line per element.
                    if (msg != null && msg.isJsonArray) {
                        msg.asJsonArray.joinToString("\n") { it.asString }
                    } else {
                        msg?.asString
                    }
                }.getOrNull() ?: "Ошибка сервера (${e.code()})"
            }
            is IOException -> "Нет связи с CybeTix. Проверьте интернет и повторите."
            else -> e.message ?: "Не удалось выполнить действие"
        }
    }
}
