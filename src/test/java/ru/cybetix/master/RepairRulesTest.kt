/*
 * Checks rules directly, without going through screens: which QR contents count as a repair token,
 * how loadRepairs turns a filter into request arguments, how PhotoEncoder scales, rotates and
 * rejects files, and when a repair is active for a master or falls on a given Moscow day.
 */
package ru.cybetix.master

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.lang.reflect.Proxy
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import ru.cybetix.master.data.PhotoEncoder
import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.data.loadRepairs
import ru.cybetix.master.domain.Assignment
import ru.cybetix.master.domain.Pagination
import ru.cybetix.master.domain.QrCode
import ru.cybetix.master.domain.Repair
import ru.cybetix.master.domain.RepairPage
import ru.cybetix.master.ui.activeFor
import ru.cybetix.master.ui.isToday

/** The rules under the repair jobs that the runs through the screens do not reach. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RepairRulesTest {
    @Test
    fun qrCodeTakesTokensAndHttpsLinksOfItsOwnServerOnly() {
        val t = "t4dwMzEwB6pkwM7GbxiU_YAIWpETabH66nXPhKJ_ej4"
        // Returns the token on success or the exception message on failure, so one assertEquals
        // covers both outcomes.
        fun parse(raw: String) = runCatching { QrCode.parse(raw, "https://crm.workshop.example/api/") }.let { it.getOrNull() ?: it.exceptionOrNull()!!.message }
        // Surrounding blanks are trimmed, and a link is accepted with its host in another letter
        // case, with an explicit port 443 and with a trailing slash.
        assertEquals(listOf(t, t), listOf(" $t\n", "https://CRM.workshop.example:443/r/$t/").map(::parse))
        // Plain http, another port, user info in the authority, a query string and text that is
        // not a link are all refused as foreign.
        listOf("http://crm.workshop.example/r/$t", "https://crm.workshop.example:8443/r/$t", "https://me@crm.workshop.example/r/$t", "https://crm.workshop.example/r/$t?x=1", "не ссылка")
            .forEach { assertEquals("Это не QR-код вашей CybeTix", parse(it)) }
        // The right host with a wrong path, a short token or extra path segments gives the
        // unknown-code message instead.
        listOf("https://crm.workshop.example/x/$t", "https://crm.workshop.example/r/short", "https://crm.workshop.example/r/$t/more")
            .forEach { assertEquals("Неизвестный QR-код", parse(it)) }
    }

    @Test
    fun historyIsAskedAsCompletedRepairsNotAsAStatus() = runBlocking {
        var sent: List<Any?> = emptyList()
        // The proxy records each call's arguments without the last one, which is the suspend
        // call's continuation, and answers with an empty page.
        val api = Proxy.newProxyInstance(RepairApi::class.java.classLoader, arrayOf(RepairApi::class.java)) { _, _, args ->
            sent = args.dropLast(1); RepairPage(emptyList(), Pagination(1, 1, 0))
        } as RepairApi
        api.loadRepairs(" ", "HISTORY", 2)
        // A blank query is sent as null, and HISTORY is sent as no status with true in the fourth
        // argument. Page 2 passes through, and the fifth argument is 25.
        assertEquals(listOf(null, null, 2, true, 25), sent)
        api.loadRepairs("1042", "IN_PROGRESS", 1)
        // Any other filter is sent as the status itself, with null in the fourth argument.
        assertEquals(listOf("1042", "IN_PROGRESS", 1, null, 25), sent)
    }

    @Test
    fun photoEncoderScalesTurnsAndRefusesWhatIsNoImage() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val shot = File(context.cacheDir, "shot.jpg")
        // The source is a 3600×2000 landscape JPEG, and its EXIF tag below says to rotate it by 90
        // degrees.
        shot.outputStream().use { Bitmap.createBitmap(3600, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(shot).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val jpeg = PhotoEncoder.encode(context, Uri.fromFile(shot))
        val out = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // The result is 500×900: the EXIF rotation turns it upright, and the scale keeps the
        // ratio, since 900/500 = 3600/2000 = 1.8. The JPEG must also fit in 1,572,864 bytes, which
        // is 1.5 MiB.
        assertEquals(Triple(500, 900, true), Triple(out.width, out.height, jpeg.size <= 1_572_864))
        val text = File(context.cacheDir, "note.jpg").apply { writeText("не фото") }
        // A text file with a .jpg name is refused, so the extension alone does not make an image.
        val refused = assertThrows(IllegalArgumentException::class.java) { runBlocking { PhotoEncoder.encode(context, Uri.fromFile(text)) } }
        assertEquals("Не удалось прочитать изображение", refused.message)
    }

    @Test
    fun activeForNeedsAnOpenAssignmentAndIsTodayCountsMoscowDays() {
        val open = Assignment("e-ivan", "2025-03-01T08:00:00Z", null, null)
        val ended = "2025-03-01T12:00:00Z"
        // Only the first case is active: IN_PROGRESS with this master's open assignment. Another
        // master, READY_FOR_REVIEW, or an assignment with finishedAt or removedAt set each give
        // false.
        assertEquals(listOf(true, false, false, false, false), listOf(
            repair("IN_PROGRESS", open).activeFor("e-ivan"), repair("IN_PROGRESS", open).activeFor("e-sergey"),
            repair("READY_FOR_REVIEW", open).activeFor("e-ivan"), repair("ACCEPTED", open.copy(finishedAt = ended)).activeFor("e-ivan"),
            repair("ACCEPTED", open.copy(removedAt = ended)).activeFor("e-ivan"),
        ))
        // Either plannedVisitDate or acceptedAt can place a repair on the day. The day boundary is
        // midnight in Moscow, three hours ahead of UTC.
        val day = LocalDate.of(2025, 3, 2)
        assertEquals(listOf(true, false, false), listOf(
            repair("ACCEPTED", planned = "2025-03-01T21:30:00Z").isToday(day), // 00:30 in Moscow
            repair("ACCEPTED", accepted = "2025-03-01T20:59:00Z").isToday(day), // 23:59 the day before
            repair("ACCEPTED", planned = "2025-03-02").isToday(day), // not an instant: skipped
        ))
    }

    /**
     * Only status, assignments, planned and accepted vary. The fixed positional values fill the
     * other fields, and accepted goes in as the twelfth argument.
     */
    private fun repair(status: String, vararg assignments: Assignment, planned: String? = null, accepted: String? = null) = Repair(
        "r-1", 1, status, 1, null, null, null, null, null, "", null, accepted, null, emptyList(), emptyList(), assignments.toList(), emptyList(),
        plannedVisitDate = planned,
    )
}
