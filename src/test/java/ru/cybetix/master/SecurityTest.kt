/*
 * Drives MainActivity through the Compose test rule to check the master app lock, fingerprint
 * sign-in, revocation of trusted devices and the fallback to PIN. Steps find nodes by exact
 * on-screen text or by test tag, so the Russian strings here must match the app's spelling.
 * FingerprintSensorStub plays the system prompt, AndroidKeyStoreStub invalidates keys and CrmStub
 * resets the server side. Time away from the app is simulated by stepping the activity lifecycle
 * and advancing Robolectric's system clock. Queued revocation work is released through the
 * WorkManager test driver.
 */
package ru.cybetix.master

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.security.KeyStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock
import ru.cybetix.master.security.BindingStore
import ru.cybetix.master.stubs.AndroidKeyStoreStub
import ru.cybetix.master.stubs.CrmStub
import ru.cybetix.master.stubs.FingerprintSensorStub

/** App lock, fingerprint sign-in and trusted devices, run through MainActivity against the stand-in server. */
@RunWith(AndroidJUnit4::class)
class SecurityTest {
    /**
     * order = 0 makes this rule the outer one, so it is set up before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0)
    val stubs = StubsRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The lock screen's title; tests use it to tell whether the app is locked.
     */
    private val locked = "CybeTix заблокирован"
    // The app's messages, as the app spells them.
    private val turnedOn = "\u0412\u0445\u043e\u0434 \u043f\u043e \u043e\u0442\u043f\u0435\u0447\u0430\u0442\u043a\u0443 \u0432\u043a\u043b\u044e\u0447\u0451\u043d"
    private val bindingDropped = "\u041e\u0442\u043f\u0435\u0447\u0430\u0442\u043a\u0438 \u0438\u043b\u0438 \u0434\u043e\u0441\u0442\u0443\u043f \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0438\u0441\u044c. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e PIN \u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043e\u0442\u043f\u0435\u0447\u0430\u0442\u043e\u043a \u0437\u0430\u043d\u043e\u0432\u043e."

    /**
     * True when at least one node shows the text; without substring, the whole text must match.
     */
    private fun shown(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each wait polls for up to 30 seconds, and a timeout fails the test.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(30_000) { shown(text, substring) }
    private fun waitGone(text: String, substring: Boolean = false) = rule.waitUntil(30_000) { !shown(text, substring) }
    private fun click(text: String) {
        // Waits for an enabled match, so a click is not sent to a button that is still disabled;
        // onNode then fails if more than one node matches.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text) and isEnabled()).performClick()
    }

    private fun signIn(pin: String) {
        rule.onNodeWithTag("pin").performTextInput(pin)
        rule.onNodeWithTag("login-submit").performClick()
    }

    /** Opens the profile, scrolls its list to [text] and clicks it unless told not to. */
    private fun profile(text: String, click: Boolean = true) {
        // The nav-3 tab opens the profile, and it is clicked only once it is enabled.
        rule.waitUntil(30_000) { rule.onAllNodes(hasTestTag("nav-3") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav-3").performClick()
        // Scrolls the profile list until a node with the text is in view, so entries far down can
        // be reached.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        if (click) click(text)
    }

    /** Opens the profile and waits for the fingerprint sign-in to show as [onOrOff]. */
    private fun status(onOrOff: String) {
        // Scrolls to the devices entry without opening it, then waits for the status line ending
        // in the given word.
        profile("Мои устройства", click = false)
        waitFor("Вход по отпечатку: $onOrOff")
    }

    /** The master confirms with a finger and the app says fingerprint sign-in is on. */
    private fun turnOn() {
        touchSensor()
        waitFor(turnedOn)
        // Waiting for the message to go as well keeps the next steps from acting while it is still
        // on screen.
        waitGone(turnedOn)
        status("включён")
    }

    /** Waits for the system prompt; the looper must run for the app to open it. */
    private fun awaitPrompt() = rule.waitUntil(30_000) { rule.waitForIdle(); FingerprintSensorStub.showing }

    private fun touchSensor() {
        awaitPrompt()
        // The sensor is touched only once the prompt is showing.
        FingerprintSensorStub.touch()
    }

    private fun unlockWithPin() {
        waitFor("Разблокировать PIN")
        // The PIN field is searched for inside the dialog only; 1111 is the same PIN the tests
        // sign in with.
        rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("1111")
        click("Разблокировать PIN")
        waitGone(locked)
    }

    /** Иван signs in by PIN and takes the fingerprint offer. */
    private fun fingerprintOn() {
        signIn("1111")
        // Включить accepts the fingerprint offer shown after a PIN sign-in; other tests decline it
        // with Позже.
        click("Включить")
        turnOn()
    }

    /** The app goes to the background for [time] and comes back. */
    private fun away(time: Duration) {
        // CREATED stops the activity as going to the background does, the clock moves while it is
        // stopped, and RESUMED brings it back so the app can measure the time away.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(time)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Lists the Android keystore aliases with the fingerprint-key prefix; the keystore must be
     * loaded with load(null) before its aliases can be read.
     */
    private fun biometricKeys() =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().toList().filter { it.startsWith("cybetix_biometric_") }

    @Test
    fun masterLocksAfterFiveMinutesAwayOrFromProfileAndStaffNever() {
        signIn("1111")
        click("Позже")
        // Five minutes is exactly the limit, so the app locks on return.
        away(Duration.ofMinutes(5))
        waitFor(locked)
        unlockWithPin()
        // Locking from the profile needs no time away.
        profile("Заблокировать приложение")
        waitFor(locked)
        unlockWithPin()

        // Signs out, then signs in as an administrator with login and password to check that staff
        // never lock.
        profile("Выйти из аккаунта")
        click("Выйти")
        click("Вход для администратора")
        rule.onNodeWithTag("login").performTextInput("admin")
        rule.onNodeWithTag("password").performTextInput("admin12345")
        rule.onNodeWithTag("login-submit").performClick()
        // The nav-5 tab appearing shows that the staff screen has loaded before the app goes away.
        rule.waitUntil(30_000) { rule.onAllNodesWithTag("nav-5").fetchSemanticsNodes().isNotEmpty() }
        // Thirty minutes away, six times the master limit, still must not lock a staff session.
        away(Duration.ofMinutes(30))
        // waitForIdle lets the resume finish before the test checks that no lock is shown.
        rule.waitForIdle()
        assertTrue(!shown(locked))
    }

    @Test
    fun turningFingerprintOnFromProfileRegistersTheDevice() {
        signIn("1111")
        click("Позже")
        // Turns fingerprint sign-in on from the profile instead of from the offer after sign-in.
        profile("Включить вход по отпечатку")
        click("Включить")
        turnOn()
        // Exactly one key with the fingerprint prefix is left in the keystore.
        assertEquals(1, biometricKeys().size)
    }

    @Test
    fun lockedOrRestartedAppUnlocksByFingerprintOrPin() {
        fingerprintOn()
        // Closing and relaunching the activity keeps the stored session, so the new instance
        // starts locked.
        rule.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        // The reopened app first loads its screen behind the lock; a login or unlock sent meanwhile is dropped.
        rule.waitUntil(30_000) { rule.onAllNodes(hasTestTag("nav-3") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Разблокировать opens the fingerprint prompt that touchSensor completes.
        click("Разблокировать")
        touchSensor()
        waitGone(locked)
        waitFor("Иван Петров")
        profile("Заблокировать приложение")
        click("Разблокировать")
        awaitPrompt()
        // The prompt's negative button, labelled PIN-код, closes it and leaves the PIN unlock.
        FingerprintSensorStub.error(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "PIN-код")
        // Exact matching waits only for the plain Разблокировать button to go, while
        // Разблокировать PIN can stay on screen.
        waitGone("Разблокировать")
        unlockWithPin()
        // Unlocking by PIN does not turn fingerprint sign-in off.
        status("включён")
    }

    @Test
    fun turningFingerprintOffRevokesTheDeviceAndLocksToPin() {
        fingerprintOn()
        profile("Отключить вход по отпечатку")
        // Confirming turns fingerprint sign-in off and locks the app at once.
        click("Отключить")
        waitFor(locked)
        // After turning off, no fingerprint unlock is offered, the key is deleted and one
        // revocation waits in BindingStore.
        assertTrue(!shown("Разблокировать"))
        assertEquals(emptyList<String>(), biometricKeys())
        assertEquals(1, BindingStore(context).pending().size)

        val work = WorkManager.getInstance(context)
        // Takes the unfinished entry of the unique work named cybetix-biometric-revocations, which
        // stays queued until its constraints are met.
        val id = work.getWorkInfosForUniqueWork("cybetix-biometric-revocations").get().first { !it.state.isFinished }.id
        // The test driver marks the constraints as met, so the work runs now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        rule.waitUntil(30_000) { work.getWorkInfoById(id).get()!!.state == WorkInfo.State.SUCCEEDED }
        // A successful run empties the revocation queue.
        assertEquals(emptyList<Any>(), BindingStore(context).pending())
        unlockWithPin()
        status("выключен")
    }

    @Test
    fun myDevicesRevokesAnotherDeviceAndThisOneByTurningOff() {
        fingerprintOn()
        profile("Мои устройства")
        // Another device is listed, found by part of its name.
        waitFor("Планшет мастерской", substring = true)
        // The first Отозвать button belongs to the other device; that device's entry disappears
        // after the click.
        rule.onAllNodesWithText("Отозвать")[0].performClick()
        waitGone("Планшет мастерской", substring = true)
        // The remaining Отозвать belongs to this device, and revoking it acts like turning
        // fingerprint off: a lock with no fingerprint unlock and no key left.
        click("Отозвать")
        waitFor(locked)
        assertTrue(!shown("Разблокировать"))
        assertEquals(emptyList<String>(), biometricKeys())
    }

    @Test
    fun invalidatedKeyOrServer401DropsTheBindingAndAsksForPin() {
        fingerprintOn()
        profile("Заблокировать приложение")
        // With the key invalidated, the fingerprint unlock fails and the app shows bindingDropped,
        // asking for PIN.
        AndroidKeyStoreStub.invalidate()
        click("Разблокировать")
        waitFor(bindingDropped)
        unlockWithPin()
        profile("Включить вход по отпечатку")
        click("Включить")
        // Turns fingerprint sign-in on again so the next lock can test a rejection from the
        // server.
        turnOn()

        profile("Заблокировать приложение")
        // After CrmStub.reset, the server rejects the unlock, and the binding is dropped and its
        // key deleted the same way.
        CrmStub.reset()
        click("Разблокировать")
        waitFor(bindingDropped)
        assertEquals(emptyList<String>(), biometricKeys())
    }
}
