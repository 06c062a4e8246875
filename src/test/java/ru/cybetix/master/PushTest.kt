/*
 * Drives MainActivity through sign-in, the notifications screen, the permission card, assignment
 * and update pushes, and push-device registration. CrmStub serves and fails CRM calls, and
 * Robolectric's shadow of NotificationManager records what is posted. The helpers share one flow:
 * signIn enters the PIN and waits for tab nav-3 to be enabled, push hands each message to a
 * freshly created MasterMessagingService, and reopenAndUnlock closes the activity and relaunches
 * it with a tapped notification's intent. Waits poll semantics for up to 30 seconds rather than
 * assume the UI has settled.
 */
package ru.cybetix.master

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonArray
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.cybetix.master.notifications.MasterMessagingService
import ru.cybetix.master.notifications.PushDevices
import ru.cybetix.master.stubs.CrmStub
import ru.cybetix.master.stubs.FirebaseTokenStub
import ru.cybetix.master.stubs.obj

/** The notifications screen, assignment and update pushes, and push registration, run as a user runs them. */
@RunWith(AndroidJUnit4::class)
class PushTest {
    @get:Rule(order = 0)
    val stubs = StubsRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Read after each push to see which notifications were posted, looked up by tag and id.
     */
    private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Polls until at least one node matches, and fails after 30 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(30_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn() {
        rule.onNodeWithTag("pin").performTextInput("1111")
        rule.onNodeWithTag("login-submit").performClick()
        // An enabled nav-3 tab is the sign that sign-in has finished loading.
        waitFor(hasTestTag("nav-3") and isEnabled())
        // Robolectric reports a usable fingerprint sensor, so the app offers fingerprint sign-in.
        if (rule.onAllNodesWithText("Позже").fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText("Позже").performClick()
    }

    private fun openNotifications(label: String) {
        rule.onNodeWithTag("nav-3").performClick()
        rule.onNodeWithText(label).performClick()
    }

    /**
     * A new service instance is created for every message, as the system may do.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(MasterMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundleOf(*data)))

    private fun signOut() {
        rule.onNodeWithTag("nav-3").performClick()
        // The sign-out button may lie below the visible part of the settings list, so the list is
        // scrolled to it first. "Выйти" is then tapped to confirm.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Выйти из аккаунта"))
        rule.onNodeWithText("Выйти из аккаунта").performClick()
        rule.onNodeWithText("Выйти").performClick()
        waitFor(hasTestTag("pin"))
    }

    /** What a tap on the notification starts. */
    private fun tap(tag: String, id: Int) = shadowOf(shown.getNotification(tag, id).contentIntent).savedIntent

    /** Closes the app and starts it with [tapped]: it opens locked, and the PIN unlocks it. */
    private fun reopenAndUnlock(tapped: Intent): ActivityScenario<MainActivity> {
        // Closing the current activity makes the launch below behave like a tap on a closed app.
        rule.activityRule.scenario.close()
        val scenario = ActivityScenario.launch<MainActivity>(tapped)
        // The reopened app first loads its screen behind the lock; a login or unlock sent meanwhile is dropped.
        waitFor(hasTestTag("nav-3") and isEnabled())
        // The lock screen has a single text field, and the unlock button is clicked only once it
        // is enabled.
        rule.onNode(hasSetTextAction()).performTextInput("1111")
        waitFor(hasText("Разблокировать PIN") and isEnabled())
        rule.onNodeWithText("Разблокировать PIN").performClick()
        return scenario
    }

    @Test
    fun notificationsScreen() {
        // Иван's notifications: 22 unread, two pages of 20
        val now = Instant.now()
        // Builds count unread ASSIGNED notifications for repair r-1001, each a minute older than
        // the one before, so "Уведомление 1" is the newest.
        fun notes(count: Int) = JsonArray().apply {
            (1..count).forEach { add(obj("id" to "n-$it", "employeeId" to "e-ivan", "repairId" to "r-1001", "title" to "Уведомление $it",
                "body" to "Текст $it", "kind" to "ASSIGNED", "createdAt" to now.minusSeconds(60L * it), "readAt" to null)) }
        }
        CrmStub.rows("notifications", notes(22))
        // The first notifications request fails, so the screen must show the error before
        // "Повторить" reloads it.
        CrmStub.fault("GET mobile/notifications")
        signIn()
        openNotifications("Уведомления")
        waitFor(hasText("Сервер недоступен"))
        CrmStub.fault(null)
        // Retry is pressed only after the tabs are enabled again.
        waitFor(hasTestTag("nav-3") and isEnabled())
        rule.onNodeWithText("Повторить").performClick()
        // After the retry, the header counts all 22 unread.
        waitFor(hasText("Уведомления о новых ремонтах разрешены. Непрочитано: 22."))
        // With 22 rows and pages of 20 there are two pages, so the button reads "(1/2)" until the
        // second page is loaded.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Загрузить ещё (1/2)"))
        rule.onNodeWithText("Загрузить ещё (1/2)").performClick()
        // The second page may not be composed yet, so the scroll to its last row is retried until
        // it succeeds.
        rule.waitUntil(30_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("Уведомление 22")) }.isSuccess }

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Уведомление 1"))
        // Opening a notification opens its repair card, and on return the unread count has dropped
        // from 22 to 21.
        rule.onNodeWithText("Уведомление 1").performClick()
        waitFor(hasText("Обновить") and isEnabled())
        rule.onNodeWithText("Заказ №1001").assertExists()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(hasText("Уведомления о новых ремонтах разрешены. Непрочитано: 21."))
        waitFor(hasTestTag("nav-3") and isEnabled())
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Отметить прочитанным"))
        // The explicit mark-as-read button lowers the count again, to 20.
        rule.onAllNodesWithText("Отметить прочитанным").onFirst().performClick()
        waitFor(hasText("Уведомления о новых ремонтах разрешены. Непрочитано: 20."))

        // The server now has no notifications. The tab label still shows the earlier 20 until the
        // screen reloads and shows the empty text, and "Обновить" then fetches the single new row.
        CrmStub.rows("notifications", JsonArray())
        openNotifications("Уведомления (20)")
        waitFor(hasText("Уведомлений пока нет"))
        CrmStub.rows("notifications", notes(1))
        rule.onNodeWithText("Обновить").performClick()
        waitFor(hasText("Уведомление 1"))
    }

    @Test
    fun permissionCard() {
        // With notifications disabled in the shadow, the card must report the system permission as
        // not granted.
        shown.setNotificationsEnabled(false)
        signIn()
        openNotifications("Уведомления (1)")
        rule.onNodeWithText("Статус системного разрешения: не разрешено").assertExists()
        rule.onAllNodesWithText("Разрешить уведомления")[0].performClick()
        // The first "Разрешить уведомления" button must request only POST_NOTIFICATIONS. The
        // denial is then fed back through onRequestPermissionsResult.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // After the denial, "Открыть настройки" must start the app notification settings screen.
        rule.onNodeWithText("Открыть настройки").performClick()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun assignmentPush() {
        signIn()
        // The same assignment is pushed twice, and a push for another employee follows.
        val assigned = arrayOf("employeeId" to "e-ivan", "notificationId" to "n-2", "title" to "Вам назначен ремонт №1001", "body" to "Не включается")
        push(*assigned)
        push(*assigned)
        push("employeeId" to "e-sergey", "notificationId" to "n-3", "title" to "Вам назначен ремонт №1003")
        // Only one notification is shown in the end, under tag n-2 and id 0, which the tap below
        // reads.
        assertEquals(1, shown.size())
        // The app is closed; the tap starts it locked, and after the PIN it opens the repair.
        val scenario = reopenAndUnlock(tap("n-2", 0))
        // After the PIN, the reopened app lands on repair 1001 from the push.
        waitFor(hasText("Заказ №1001"))

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        signOut()
        // After sign-out a push for the same employee posts nothing. A count of 0 also means the
        // earlier notification is gone by then.
        push("employeeId" to "e-ivan", "notificationId" to "n-4")
        assertEquals(0, shown.size())
        scenario.close()
    }

    @Test
    fun updatePush() {
        signIn()
        // The update notification is tagged "update-" plus the versionCode, with id 1, and its
        // text names the versionName.
        push("kind" to "APP_UPDATE", "versionCode" to "22", "versionName" to "0.9.7", "employeeId" to "e-ivan")
        assertEquals("Версия 0.9.7. Нажмите, чтобы обновить.", shown.getNotification("update-22", 1).extras.getString(Notification.EXTRA_TEXT))
        // The tap reaches the running app as a new intent.
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, tap("update-22", 1)) }
        // The update screen has no tab of its own; its card's title follows the release check's phase.
        waitFor(hasTestTag("nav-0") and isNotSelected())
        // The substring without its first letter matches the card title whether it is capitalised
        // or not, whatever the phase.
        rule.onAllNodesWithText("бновлени", substring = true).onFirst().assertExists()
        // On a closed app the tap starts it locked; after the PIN it opens the update screen, where the server's release is the installed one.
        val scenario = reopenAndUnlock(tap("update-22", 1))
        // The release the server offers equals the installed build, so the check ends on the
        // latest-version text.
        waitFor(hasText("Установлена последняя версия"))
        // The tabs are enabled again once the sign-in has loaded; the update screen must still be open then.
        waitFor(hasTestTag("nav-0") and isNotSelected() and isEnabled())
        scenario.close()
    }

    @Test
    fun pushRegistration() {
        signIn()
        val workManager = WorkManager.getInstance(app)
        // Sign-in enqueues exactly one unique registration work. Its constraints are marked as met
        // so that it can run in the test.
        val work = workManager.getWorkInfosForUniqueWork("cybetix-push-registration").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Firebase's task hands the token over on the main looper, which the compose clock does not run.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); CrmStub.rows("pushDevices").size() == 1 }
        // The row must carry this device's id, the Firebase token stub and the signed-in employee.
        val device = CrmStub.rows("pushDevices")[0].asJsonObject
        assertEquals(listOf(PushDevices.deviceId(app), FirebaseTokenStub.TOKEN, "e-ivan"),
            listOf("deviceId", "token", "employeeId").map { device[it].asString })

        // A periodic re-registration is enqueued at sign-in and must be cancelled by sign-out,
        // which also removes the device row from the server.
        val periodic = { workManager.getWorkInfosForUniqueWork("cybetix-push-registration-periodic").get().single().state }
        assertEquals(WorkInfo.State.ENQUEUED, periodic())
        signOut()
        assertEquals(WorkInfo.State.CANCELLED, periodic())
        assertEquals(0, CrmStub.rows("pushDevices").size())
    }
}
