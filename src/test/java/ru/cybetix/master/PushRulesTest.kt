/*
 * Checks the rules behind push handling directly: PushPayload.notificationId, UpdatePush.relevant,
 * and the bounded "seen" set that MasterMessagingService keeps in PushDevices preferences.
 */
package ru.cybetix.master

import android.app.Application
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ru.cybetix.master.data.KeystoreSessionStore
import ru.cybetix.master.data.NetworkRepairRepository
import ru.cybetix.master.notifications.MasterMessagingService
import ru.cybetix.master.notifications.PushDevices
import ru.cybetix.master.notifications.PushPayload
import ru.cybetix.master.notifications.UpdatePush

/** The rules pushes rest on: whose an assignment push is, which update push counts, how many ids are remembered. */
@RunWith(AndroidJUnit4::class)
class PushRulesTest {
    @get:Rule
    val stubs = StubsRule()

    @Test
    fun assignmentPushIsForTheStoredEmployeeOnly() {
        // An id comes back only when the push's employeeId equals the stored one. A null stored
        // employee, a blank notificationId or a missing one each give null.
        val push = mapOf("employeeId" to "e-ivan", "notificationId" to "n-2")
        assertEquals("n-2", PushPayload.notificationId(push, "e-ivan"))
        assertNull(PushPayload.notificationId(push, "e-sergey"))
        assertNull(PushPayload.notificationId(push, null))
        assertNull(PushPayload.notificationId(push + ("notificationId" to " "), "e-ivan"))
        assertNull(PushPayload.notificationId(push - "notificationId", "e-ivan"))
    }

    @Test
    fun updatePushCountsForANewerVersionAndThisEmployee() {
        // The push counts only when its versionCode is above the installed code (22 over 21, but
        // not 22 over 22) and its employee matches the stored one. A version name such as 0.9.7
        // placed in versionCode is rejected.
        val push = mapOf("kind" to "APP_UPDATE", "versionCode" to "22", "employeeId" to "e-ivan")
        assertTrue(UpdatePush.relevant(push, "e-ivan", 21))
        assertFalse(UpdatePush.relevant(push, "e-ivan", 22))
        assertFalse(UpdatePush.relevant(push, "e-sergey", 21))
        assertFalse(UpdatePush.relevant(push, null, 21))
        assertFalse(UpdatePush.relevant(push + ("versionCode" to "0.9.7"), "e-ivan", 21))
    }

    @Test
    fun seenListKeepsTheLast200Ids() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // Logs in through the repository with PIN 1111 and hands the employee id to PushDevices,
        // so that incoming pushes are addressed to this employee.
        runBlocking { NetworkRepairRepository(KeystoreSessionStore(app)).login("1111") }
        PushDevices.identity(app, "e-ivan")
        val service = Robolectric.buildService(MasterMessagingService::class.java).create().get()
        (1..205).forEach { service.onMessageReceived(RemoteMessage(bundleOf("employeeId" to "e-ivan", "notificationId" to "n-$it"))) }
        val seen = PushDevices.preferences(app).getStringSet("seen", null)!!
        // The stored set is capped at 200, and the newest id n-205 must be among those kept.
        assertEquals(200, seen.size)
        assertTrue("n-205" in seen)
    }
}
