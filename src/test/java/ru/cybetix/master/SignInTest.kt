/*
 * Drives MainActivity through the Compose test rule against CrmStub to check sign-in by PIN and by
 * staff login, the session kept in KeystoreSessionStore, the home screen, shift steps, taking
 * queued repairs, earnings, branch switching and sign-out. A second client built on
 * NetworkRepairRepository with Memory storage signs in as the same employee to read or change
 * server state. The app sees server-side changes only after a pull to refresh. Waits rely on
 * visible text and on no indeterminate progress bar being shown. The h2000dp qualifier makes the
 * screen tall, so more of each list is laid out at once.
 */
package ru.cybetix.master

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.cybetix.master.data.KeystoreSessionStore
import ru.cybetix.master.data.NetworkRepairRepository
import ru.cybetix.master.data.SessionStorage
import ru.cybetix.master.domain.Session
import ru.cybetix.master.stubs.CrmStub
import ru.cybetix.master.ui.MasterViewModel

/** The sign-in, home, shift, queue, earnings, branch and sign-out jobs, run through MainActivity against the stand-in CRM. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class SignInTest {
    @get:Rule(order = 0)
    val stubs = StubsRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read builds a new store over the application context and reads what is
     * saved now.
     */
    private val store get() = KeystoreSessionStore(ApplicationProvider.getApplicationContext())
    /**
     * Returns the MasterViewModel held for the current activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MasterViewModel::class.java]

    /**
     * Matches any node whose text contains the given text, unlike the exact default in
     * SecurityTest.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shown(text) }
    /** Waits until the app shows no progress, i.e. its server calls have finished. */
    private fun idle() = rule.waitUntil(20_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    private fun text(text: String): SemanticsNodeInteraction = rule.onNodeWithText(text, substring = true)
    private fun list() = rule.onNode(hasScrollToNodeAction())
    /**
     * Swipes from just below the list's top to its bottom over 600 ms to start a pull to refresh.
     */
    private fun pull() = list().performTouchInput { swipeDown(top + 5f, bottom, 600) }

    private fun signIn(pin: String) {
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("pin")).fetchSemanticsNodes().isNotEmpty() }
        // Replacing the text clears any earlier PIN, so a repeated sign-in does not append to it.
        rule.onNodeWithTag("pin").performTextReplacement(pin)
        rule.onNodeWithTag("login-submit").performClick()
    }

    /** A second device of the same employee, to see what the server holds; it waits for the app, whose calls share its session lock. */
    private fun server(pin: String) = idle().let { NetworkRepairRepository(Memory()) }.also { runBlocking { it.login(pin) } }

    @Test
    fun masterSignsInWithPin() {
        // 9999 is a wrong PIN, 5555 is refused as not a master and leaves no stored session, and
        // 123 fails the 4 to 8 digit rule.
        signIn("9999")
        waitFor("Неверный PIN")
        signIn("5555")
        waitFor("Приложение доступно только мастерам")
        assertNull(store.read())
        signIn("123")
        waitFor("PIN должен содержать 4–8 цифр")
        signIn("1111")
        waitFor("Заказ №1001")
        text("Иван Петров").assertExists()
        text("Центр").assertExists()
    }

    @Test
    fun staffSignInWithLoginAndPassword() {
        text("Вход для администратора").performClick()
        rule.onNodeWithTag("login").performTextReplacement("admin")
        // admin12 has seven characters, one short of the eight the form asks for.
        rule.onNodeWithTag("password").performTextReplacement("admin12")
        rule.onNodeWithTag("login-submit").performClick()
        waitFor("Введите логин и пароль (не короче 8 символов)")
        rule.onNodeWithTag("password").performTextReplacement("admin12345")
        rule.onNodeWithTag("login-submit").performClick()
        waitFor("Администратор · Центр")
        text("Анна Кузнецова").assertExists()
        // Staff see the new-repair button on their screen.
        rule.onNodeWithTag("new-repair").assertExists()
    }

    @Test
    fun sessionSurvivesReopenAndEndsOnRejection() {
        signIn("1111")
        waitFor("Иван Петров")
        idle()
        // The stored session lets the relaunched activity start at the lock instead of at PIN
        // sign-in.
        rule.activityRule.scenario.close()
        val reopened = ActivityScenario.launch(MainActivity::class.java)
        waitFor("CybeTix заблокирован")
        // The reopened app first loads its screen behind the lock; a login or unlock sent meanwhile is dropped.
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("nav-3") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // There is no sign-in PIN field, so the only text field is the lock's own.
        rule.onNodeWithTag("pin").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("1111")
        text("Разблокировать PIN").performClick()
        rule.waitUntil(20_000) { shown("Иван Петров") && !shown("CybeTix заблокирован") }
        idle()
        // After the server drops the session, the next refresh gets a 401, returns to PIN sign-in
        // and clears storage.
        CrmStub.expireSessions()
        pull()
        waitFor("Сессия завершена. Войдите по PIN снова.")
        rule.onNodeWithTag("pin").assertExists()
        assertNull(store.read())
        // This scenario was launched by the test, so the test closes it.
        reopened.close()
    }

    @Test
    fun homeShowsProfileCountersRepairAndRefreshes() {
        signIn("1111")
        waitFor("Заказ №1001")
        text("СЕЙЧАС В РАБОТЕ").assertExists()
        // For PIN 1111, the counters are one assigned, one in work and none done.
        rule.onNode(hasText("Назначено") and hasText("1")).assertExists()
        rule.onNode(hasText("В работе") and hasText("1")).assertExists()
        rule.onNode(hasText("Готово") and hasText("0")).assertExists()
        // Scrolls down to the update time and then back up to the profile.
        list().performScrollToNode(hasText("Обновлено в", substring = true))
        list().performScrollToNode(hasText("Иван Петров"))
        text("Смена не начата").assertExists()
        // The second client starts the shift on the server, and the app shows it only after the
        // pull.
        runBlocking { server("1111").startShift() }
        pull()
        waitFor("Смена идёт")
        idle()
        // Tapping the in-work counter filters the list to that status and marks the counter
        // selected.
        rule.onNode(hasText("В работе") and hasText("1")).performClick()
        waitFor("Найдено: 1")
        rule.onNode(hasText("В работе") and isSelected()).assertExists()
        text("Заказ №1001").assertExists()
    }

    @Test
    fun shiftStepsAgreeWithServerAndGateTakingWork() {
        signIn("2222")
        waitFor("Смена не начата")
        val server = server("2222")
        fun onServer() = runBlocking { server.shift().activeShift }
        // Repair 1002 cannot be taken before a shift starts, and a hint says so.
        rule.onNodeWithTag("take-1002").assertIsNotEnabled()
        text("Сначала начните смену.").assertExists()
        rule.onNodeWithTag("shift-start").performClick()
        // Each idle lets the app's call finish before the second client reads the shift from the
        // server.
        waitFor("Смена идёт"); idle()
        assertNull(onServer()!!.activeBreak)
        // Обед starts a break, which the server then holds as activeBreak.
        rule.onNodeWithText("Обед").performClick()
        waitFor("Вернуться с обеда"); idle()
        assertNotNull(onServer()!!.activeBreak)
        text("Вернуться с обеда").performClick()
        waitFor("Смена идёт"); idle()
        assertNull(onServer()!!.activeBreak)
        rule.onNodeWithTag("take-1002").assertIsEnabled()
        rule.onNodeWithTag("shift-end").performClick()
        waitFor("Смена не начата"); idle()
        // Ending the shift leaves no active shift on the server, and taking work is blocked again.
        assertNull(onServer())
        rule.onNodeWithTag("take-1002").assertIsNotEnabled()
    }

    @Test
    fun takingFromQueueMovesRepairToMaster() {
        signIn("2222")
        // Waits for shift-start to be enabled before clicking it.
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("shift-start") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("shift-start").performClick()
        waitFor("Смена идёт"); idle()
        // Calls the node's OnClick action directly instead of sending a touch.
        rule.onNodeWithTag("take-1002").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(20_000) { !shown("Свободные ремонты") }; idle()
        // The assigned counter rises to 3, and repair 1002 can now be scrolled to in the list.
        rule.onNode(hasText("Назначено") and hasText("3")).assertExists()
        list().performScrollToNode(hasText("Заказ №1002"))
    }

    @Test
    fun earningsOnlyForElectrician() {
        signIn("1111")
        waitFor("МОЙ ЗАРАБОТОК")
        // The expected amount comes from the server and is formatted with ru locale grouping and
        // two decimals, as the screen shows it.
        val earned = runBlocking { server("1111").earnings() }.earnedThisWeek.toDouble()
        rule.onNodeWithText(String.format(Locale("ru"), "%,.2f ₽", earned)).assertExists()
        // logout is called on the view model on the UI thread, with no confirmation dialog.
        rule.runOnUiThread { vm.logout() }
        signIn("2222")
        waitFor("Сергей Смирнов")
        idle()
        // The PIN 2222 master gets no earnings card.
        rule.onNodeWithTag("earnings-card").assertDoesNotExist()
    }

    @Test
    fun switchingBranchReloadsForIt() {
        signIn("1111")
        waitFor("Заказ №1001")
        idle()
        rule.onNodeWithTag("nav-3").performClick()
        // Перейти: Север asks to switch, and the dialog's Перейти confirms; the profile then
        // offers Центр instead.
        text("Перейти: Север").performClick()
        rule.onNodeWithText("Перейти").performClick()
        waitFor("Перейти: Центр")
        idle()
        rule.onNodeWithTag("nav-0").performClick()
        // After the switch, home shows the Север branch's repair 2001 and no longer 1001.
        waitFor("Заказ №2001")
        text("Север").assertExists()
        text("Заказ №1001").assertDoesNotExist()
    }

    @Test
    fun signOutAfterConfirmation() {
        signIn("1111")
        waitFor("Иван Петров")
        idle()
        rule.onNodeWithTag("nav-3").performClick()
        list().performScrollToNode(hasText("Выйти из аккаунта"))
        text("Выйти из аккаунта").performClick()
        // The exact match picks the dialog's Выйти and not the Выйти из аккаунта entry.
        rule.onNodeWithText("Выйти").performClick()
        waitFor("Введите PIN-код мастера")
        // Sign-out returns to the PIN screen and leaves nothing in storage.
        assertNull(store.read())
    }
}

/** Session storage kept in memory, for a second client of the stand-in. */
class Memory(var session: Session? = null) : SessionStorage {
    override fun read() = session
    /**
     * save replaces any held session, and clear sets it to null, which read then returns.
     */
    override fun save(session: Session) { this.session = session }
    override fun clear() { session = null }
}
