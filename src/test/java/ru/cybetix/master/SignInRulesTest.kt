/*
 * Calls NetworkRepairRepository directly against CrmStub, keeping sessions in Memory, and checks
 * how MasterViewModel.errorMessage turns failures into text. Each case rewrites the stored Session
 * with copy and saves it before the call, and the repository reads it back on that call. The
 * checks cover expiry, refresh, what a 401 or another HTTP error does to the session, and a
 * session saved for a different baseUrl.
 */
package ru.cybetix.master

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import retrofit2.Response
import ru.cybetix.master.data.NetworkRepairRepository
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.stubs.CrmStub
import ru.cybetix.master.ui.MasterViewModel.Companion.errorMessage

/** The rules the sign-in jobs rest on: the repository's session expiry, refresh and 401 handling, and the error messages. */
@RunWith(AndroidJUnit4::class)
class SignInRulesTest {
    @get:Rule
    val stubs = StubsRule()

    @Test
    fun sessionExpiryRefreshAndRejection() {
        val storage = Memory()
        val repo = NetworkRepairRepository(storage)
        // runBlocking runs each suspend call to the end, so its exception reaches assertThrows.
        fun call(block: suspend () -> Any) = runBlocking { block() }
        call { repo.login("1111") }
        val issued = storage.session!!
        // Copies the issued session with an expiry the given number of minutes from now.
        fun expiringIn(minutes: Long) = issued.copy(expiresAt = Instant.now().plus(minutes, ChronoUnit.MINUTES).toString())
        // Six minutes left: the token is used as is; four minutes left: it is refreshed first.
        storage.save(expiringIn(6)); call { repo.profile() }
        assertEquals(issued.token, storage.session!!.token)
        storage.save(expiringIn(4)); call { repo.profile() }
        val refreshed = storage.session!!
        assertNotEquals(issued.token, refreshed.token)
        // The refreshed session expires more than an hour from now.
        assertTrue(Instant.parse(refreshed.expiresAt).isAfter(Instant.now().plus(1, ChronoUnit.HOURS)))
        // A token past its expiry is dropped without asking the server, which still holds it.
        storage.save(refreshed.copy(expiresAt = Instant.now().minusSeconds(1).toString()))
        // The call throws SessionExpired and clears the storage.
        assertThrows(SessionExpired::class.java) { call { repo.profile() } }
        assertNull(storage.session)
        // A 401 ends the session; any other HTTP error keeps it.
        storage.save(refreshed)
        // r-none has no repair, so the server answers 404 and the session is kept.
        assertEquals(404, assertThrows(HttpException::class.java) { call { repo.repair("r-none") } }.code())
        assertNotNull(storage.session)
        // expireSessions makes the server reject the current token, so the next call gets a 401.
        CrmStub.expireSessions()
        assertThrows(SessionExpired::class.java) { call { repo.dashboard() } }
        assertNull(storage.session)
        // A stored session of another server is erased when the repository starts.
        storage.save(refreshed.copy(baseUrl = "https://other.example/api/"))
        // Building the repository alone is enough to clear a session whose baseUrl is not its own
        // server.
        NetworkRepairRepository(storage)
        assertNull(storage.session)
    }

    @Test
    fun errorMessageParsing() {
        // Wraps a status code and a JSON body in the HttpException that Retrofit throws.
        fun http(code: Int, body: String) = HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))
        // A 429 gets a fixed message, and the server's text is ignored.
        assertEquals("Слишком много запросов. Подождите минуту и повторите.", errorMessage(http(429, """{"message":"Подождите"}""")))
        // Otherwise a string message is shown as it is, and an array of strings is joined with
        // newlines.
        assertEquals("Неверный PIN", errorMessage(http(401, """{"message":"Неверный PIN"}""")))
        assertEquals("Опишите неисправность\nНеизвестная специализация", errorMessage(http(400, """{"message":["Опишите неисправность","Неизвестная специализация"]}""")))
        // A body that is not JSON, has no message, or has an object as its message falls back to
        // the status code.
        assertEquals("Ошибка сервера (502)", errorMessage(http(502, "<html>Bad gateway</html>")))
        assertEquals("Ошибка сервера (500)", errorMessage(http(500, """{"error":"x"}""")))
        assertEquals("Ошибка сервера (400)", errorMessage(http(400, """{"message":{"text":"x"}}""")))
        // An IOException means no connection, an IllegalArgumentException shows its own message,
        // and an exception with no message gets a general text.
        assertEquals("Нет связи с CybeTix. Проверьте интернет и повторите.", errorMessage(IOException("reset")))
        assertEquals("PIN должен содержать 4–8 цифр", errorMessage(IllegalArgumentException("PIN должен содержать 4–8 цифр")))
        assertEquals("Не удалось выполнить действие", errorMessage(IllegalStateException()))
    }
}
