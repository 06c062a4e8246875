/*
 * Drives MainActivity end to end through Compose semantics: each test signs in (as admin or owner
 * with login and password, or as a master with a PIN), then walks the staff screens and checks the
 * texts that appear for CrmStub's seed data. The helpers wait up to 20 seconds for a node,
 * scrolling the screen's single scrollable container towards it when it is not yet composed, so
 * each test reads as a list of steps. Camera and speech results are given by popping the activity
 * the app started for a result from Robolectric's shadow and answering it. Tests call grantCamera
 * before they tap a photo button.
 */
package ru.cybetix.master

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.cybetix.master.stubs.CrmStub

/** The staff screens and the AI help, run through MainActivity against the CRM stand-in. */
@RunWith(AndroidJUnit4::class)
class StaffTest {
    /**
     * Order 0 makes StubsRule the outer rule, so the keystore and CrmStub are reset before the
     * order-1 rule launches MainActivity.
     */
    @get:Rule(order = 0)
    val stubs = StubsRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * True only when exactly one scrollable node exists and it could scroll to a match; every
     * failure, including no container or no match, is caught and becomes false.
     */
    private fun scrollTo(m: SemanticsMatcher) = runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(m) }.isSuccess

    /** The first node matching [m], once it shows (scrolled into view in the screen's list). */
    private fun node(m: SemanticsMatcher) = rule.onAllNodes(m).onFirst().also {
        // onFirst is resolved lazily, so the returned interaction finds the node after this wait;
        // waitUntil throws once 20 seconds pass without the node appearing or a scroll reaching
        // it.
        rule.waitUntil(20_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() || scrollTo(m) }
    }
    private fun see(text: String) = node(hasText(text, substring = true))
    /**
     * Checks at once, without waiting and with an exact text match, so it must follow a step that
     * already waited for the screen; the scroll attempt makes sure the text is not merely
     * off-screen in a lazy list.
     */
    private fun absent(text: String) = assertTrue(text, !scrollTo(hasText(text)) && rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty())
    /**
     * Waits for an exact-text node to leave the tree, such as a button the screen removes once its
     * request completes.
     */
    private fun gone(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    /**
     * Scrolls again so the click lands on a visible node, then waits until the node is enabled,
     * since buttons here can stay disabled while a request or the sign-in is still running.
     */
    private fun press(m: SemanticsMatcher) = node(m).also { scrollTo(m); rule.waitUntil(20_000) { runCatching { it.assertIsEnabled() }.isSuccess } }.performClick()
    private fun click(text: String) = press(hasText(text))
    private fun tap(tag: String) = press(hasTestTag(tag))
    private fun field(tag: String) = node(hasTestTag(tag))
    /**
     * Matches nodes by semantics role, for checkboxes and radio buttons that are picked by index.
     */
    private fun role(role: Role) = SemanticsMatcher.expectValue(SemanticsProperties.Role, role)

    /**
     * Administrator sign-in; order 1001 appearing is taken as the sign that the home screen has
     * loaded.
     */
    private fun staff(login: String, password: String) {
        click("Вход для администратора")
        field("login").performTextInput(login)
        field("password").performTextInput(password)
        tap("login-submit")
        see("Заказ №1001")
    }

    /** Camera allowed; FileProvider's roots, cached per process, are read again for this run's cache dir. */
    private fun grantCamera() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Answers the device activity the app started for a result: the camera with a small JPEG followed by [shot], or the speech recognizer. */
    private fun answer(data: Intent? = null, shot: String? = null) {
        // waitForIdle lets the click that starts the activity finish first;
        // nextStartedActivityForResult then pops that intent, and the result goes back to the same
        // intent as RESULT_OK.
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        val started = activity.nextStartedActivityForResult
        shot?.let {
            // The camera was told to write to this URI; its last segment names the file in the
            // cache dir's camera folder, where the test writes the photo itself.
            val uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            // A valid 64×48 JPEG with the [shot] text appended after its bytes; with an empty shot
            // the file is only this small image.
            val jpeg = ByteArrayOutputStream().also { out -> ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out) }
            File(rule.activity.cacheDir, "camera/" + uri.lastPathSegment).writeBytes(jpeg.toByteArray() + it.toByteArray())
        }
        activity.receiveResult(started.intent, Activity.RESULT_OK, data)
    }

    /**
     * The admin's home for its branch: 4 active repairs, 1 in work, the actions and orders
     * 1002–1004; order 1005 and the owner's branch review are not listed.
     */
    @Test
    fun staffHomeShowsTheBranchRepairsCountersAndActions() {
        staff("admin", "admin12345")
        see("Администратор · Центр")
        node(hasText("Активных") and hasText("4"))
        node(hasText("В работе") and hasText("1"))
        listOf("Новый ремонт", "Внутренняя работа (мойка, покраска)", "Заказ №1002", "Заказ №1003", "Заказ №1004").forEach(::see)
        absent("Заказ №1005")
        absent("Разбор по филиалам")
    }

    /**
     * A photo answered with the text bike 1042 fills in bike number 1042 and the model; the app
     * then shows rental state, client and repair history for that bike, and the new repair gets
     * number 2003.
     */
    @Test
    fun newRepairFromTheBikePhoto() {
        staff("admin", "admin12345")
        grantCamera()
        tap("nav-5")
        tap("bike-photo")
        answer(shot = "bike 1042")
        see("Распознано: проверьте номер и модель")
        field("bike-number").assertTextContains("1042")
        see("Модель велосипеда").assertTextContains("Kugoo Kirin V1")
        see("Велосипед сейчас в аренде")
        see("Клиент: Алексей Морозов")
        see("Этот велосипед уже был в ремонте: №1005 (гарантия действует), №1001")
        field("issue").performTextInput("Не работает фара")
        tap("create-repair")
        node(hasText("Ремонт №2003 создан"))
        see("Заказ №2003")
        click("Обновить")
        see("✓ Электровелосипед")
    }

    @Test
    fun customerOrderFromAStoryNeedsNameAndPhoneAndWarnsWithoutPrinter() {
        staff("admin", "admin12345")
        tap("nav-3")
        // Switches the admin to another branch first; the second click confirms the switch.
        click("Перейти: Север")
        click("Перейти")
        tap("nav-5")
        tap("intake-story")
        field("story").performTextInput("Привезли Stels Navigator 500, скрипят тормоза")
        click("Распознать")
        // The recognize button disappearing marks the end of the request, so the filled fields are
        // read only after it.
        gone("Распознать")
        see("Модель велосипеда").assertTextContains("Stels Navigator 500")
        field("issue").assertTextContains("скрипят тормоза", substring = true)
        see("Механик").assertIsSelected()
        // A customer order needs name and phone: phone 1234 leaves the button disabled and one
        // more digit enables it; a one-character issue disables it again and two characters
        // re-enable it.
        click("Заказ клиента")
        field("create-repair").assertIsNotEnabled()
        see("Имя клиента").performTextInput("Ольга")
        see("Телефон клиента").performTextInput("1234")
        field("create-repair").assertIsNotEnabled()
        see("Телефон клиента").performTextInput("5")
        field("create-repair").assertIsEnabled()
        field("issue").performTextReplacement("a")
        field("create-repair").assertIsNotEnabled()
        field("issue").performTextReplacement("ab")
        // CrmStub fails the next create-repair request; the form must keep its issue text and
        // enable the button again so the user can retry.
        CrmStub.fault("POST repairs")
        tap("create-repair")
        field("issue").assertTextContains("ab")
        field("create-repair").also { rule.waitUntil(20_000) { runCatching { it.assertIsEnabled() }.isSuccess } }
        // With the fault cleared the retry succeeds, and the message also reports that no printer
        // is available.
        CrmStub.fault(null)
        tap("create-repair")
        see("Ремонт №2003 создан; Принтер недоступен")
    }

    @Test
    fun withAiOffOnlyThePhotoHintShows() {
        // With AI turned off on the server, the photo gives only a hint to type the number by
        // hand, and neither story intake nor the AI summary is offered.
        CrmStub.ai(false)
        staff("owner", "owner12345")
        grantCamera()
        tap("nav-5")
        tap("bike-photo")
        answer(shot = "bike 1042")
        see("Фото сохранится вместе с ремонтом. Номер введите вручную.")
        absent("Заполнить по рассказу")
        tap("nav-0")
        tap("owner-review")
        see("Принято: 5")
        absent("Сводка AI")
    }

    @Test
    fun internalWorksAreRecordedAndListed() {
        staff("admin", "admin12345")
        tap("internal-work")
        see("Мойка и чистка · DOP-001")
        absent("Диагностика электрики · W-001")
        field("internal-bike").performTextInput("2077")
        // Checkboxes and radio buttons are chosen by index in on-screen order, so the selected
        // works and worker depend on that order.
        rule.onAllNodes(role(Role.Checkbox))[1].performClick()
        rule.onAllNodes(role(Role.Checkbox))[0].performClick()
        see("Сергей Смирнов")
        rule.onAllNodes(role(Role.RadioButton))[1].performClick()
        tap("create-internal")
        // The confirmation lists both selected works and the chosen worker; the nav-1 tab then
        // shows the work for bike 2077.
        see("Записано: №2077 — Смазка цепи, Мойка и чистка · Сергей Смирнов")
        tap("nav-1")
        see("Внутренняя работа · 2077")
    }

    @Test
    fun ownerReviewsBranchesAndAsksTheAi() {
        staff("owner", "owner12345")
        tap("owner-review")
        // +400% compares the 5 accepted with the previous period; if the change is (now − before)
        // / before, the previous period had 1. Choosing 14 days widens the window to 6 accepted.
        see("Принято: 5 +400%")
        see("Север")
        click("14 дн.")
        see("Принято: 6")
        tap("owner-digest")
        see("Сводка за 14 дн.")
        field("owner-question").performTextInput("Сколько ремонтов по статусам?")
        // The answer to the question is expected as repair counts per status.
        tap("owner-ask")
        see("В работе: 1")
        see("Ждёт запчасть: 1")
        tap("nav-3")
        node(hasText("Владелец"))
        // The owner's settings tab shows the role but offers no option to lock the app.
        absent("Заблокировать приложение")
    }

    @Test
    fun masterGetsAiHelpOnARepair() {
        // Master sign-in uses only the PIN, with no admin button first.
        field("pin").performTextInput("1111")
        tap("login-submit")
        click("Заказ №1001")
        tap("model-tips")
        see("Что проверить: Напряжение аккумулятора; Разъёмы контроллера")
        see("Частые неисправности: Не заряжается аккумулятор")
        tap("suggest-work")
        see("Работа: Замена контроллера × 1")
        see("Запчасть: Контроллер 48V 25A × 1")
        click("Добавить в ремонт")
        see("Сохранено в CybeTix")
        // The accepted flag can reach CrmStub after the UI shows it as saved, so the recorded AI
        // calls are polled; accepted may be JSON null, which asBoolean cannot read, hence the null
        // check.
        rule.waitUntil(20_000) { CrmStub.aiCalls().any { it.get("kind").asString == "suggest-work" && it.get("accepted").let { a -> !a.isJsonNull && a.asBoolean } } }
        tap("dictate")
        // Answers the speech recognizer with one phrase in EXTRA_RESULTS; the work and part below
        // are the suggestions from it.
        answer(Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Заменил цепь и камеру")))
        see("Работа: Замена цепи × 1 — названо в диктовке")
        see("Запчасть: Цепь KMC Z8 × 1")
        click("Закрыть")
        grantCamera()
        click("Сфотографировать")
        // An empty shot leaves only the 64×48 image, which the app flags as too small.
        answer(shot = "")
        see("Фото Электровелосипед: слишком маленькое фото. Лучше переснять.")
    }

    @Test
    fun staffGetTheClientMessageAndReport() {
        staff("admin", "admin12345")
        click("Заказ №1001")
        tap("client-message")
        see("Здравствуйте! Статус заказа №1001 (Kugoo Kirin V1 №1042): В работе.")
        click("Закрыть")
        tap("repair-report")
        // The report sums the works and parts recorded on order 1001 into a total of 4000.00 ₽.
        see("Отчёт по заказу №1001 (Kugoo Kirin V1 №1042). Работы: Диагностика электрики × 1. Запчасти: Контроллер 48V 25A × 1, Стяжки × 4. Итого: 4000.00 ₽.")
    }
}
