/*
 * Runs a master's and an administrator's work on repairs through MainActivity against CrmStub:
 * list search and filters, the QR scanner, the repair card, accepting a repair, jobs and parts,
 * status changes, review, comments, photos and calling the client. The helpers build on one
 * another. tap uses await to wait for an enabled clickable node, scrolls to it and clicks through
 * its semantics action. await scrolls each lazy list on screen until enough nodes match. Camera
 * and gallery results are answered through Robolectric's activity shadow.
 */
package ru.cybetix.master

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.cybetix.master.domain.photoKinds
import ru.cybetix.master.stubs.CrmStub
import ru.cybetix.master.stubs.QrCameraStub

/** A master's work on repairs, run through MainActivity against the CRM stand-in. */
@RunWith(AndroidJUnit4::class)
class RepairsTest {
    @get:Rule(order = 0)
    val stubs = StubsRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun listSearchesFiltersLoadsMoreAndRetries() {
        val rows = CrmStub.rows("repairs")
        // Twenty copies of the second stub repair get fresh ids and numbers from 3000 up, which
        // together with the stub's own rows gives the 26 found below.
        repeat(20) { n -> rows.add(rows[1].deepCopy().asJsonObject.apply { addProperty("id", "r-x$n"); addProperty("repairNumber", 3000 + n) }) }
        CrmStub.rows("repairs", rows)
        signIn("2222")
        // 26 rows need a second page, and after loading more, repair 1001 must be reachable.
        see("Найдено: 26"); tap("Загрузить ещё"); see("Заказ №1001")
        rule.onNodeWithTag("search").performTextReplacement("1042")
        // The search button runs the typed number, and it matches two repairs.
        tap(hasContentDescription("Найти")); see("Найдено: 2")
        // The field is cleared first because a chip searches with the text currently in the field.
        rule.onNodeWithTag("search").performTextReplacement("")
        tap("Мои"); see("Заказ №1004")
        tap("Сегодня"); see("Найдено: 1"); see("Заказ №1003")
        tap("В работе"); see("Ремонты не найдены")
        tap("История"); see("Заказ №1005")
        // With the repairs request failing, the "Все" chip shows the error, and retrying after the
        // fault is cleared restores all 26.
        CrmStub.fault("GET repairs")
        tap("Все"); see("Сервер недоступен")
        CrmStub.fault(null); tap("Повторить"); see("Найдено: 26")
    }

    @Test
    fun scannerOpensTokensAndOwnLinksRefusesOthersAndSearches() {
        signIn()
        // A link to another host is refused in a dialog closed by "Понятно". A link to the app's
        // own host and a bare token each open a repair card.
        scan("https://other.example/r/t4dwMzEwB6pkwM7GbxiU_YAIWpETabH66nXPhKJ_ej4"); see("Это не QR-код вашей CybeTix"); tap("Понятно")
        scan("https://crm.workshop.example/r/t4dwMzEwB6pkwM7GbxiU_YAIWpETabH66nXPhKJ_ej4"); see("Не включается, мигает индикатор контроллера"); back()
        scan("fG0eYO_TJVrpw1RFwQYZy2anmcPHULkRyVkb5i2aQKs"); see("Не заряжается аккумулятор"); back()
        // A number typed into the scanner screen searches for that repair.
        rule.onNodeWithTag("scanner-number").performTextInput("1003"); tap("Найти"); see("Заказ №1003")
        // Tapping nav-2 again keeps the scanner open, and its close button returns to the list
        // with its search field.
        tapTag("nav-2"); rule.onNodeWithTag("scanner-close").performClick(); await(hasTestTag("search"))
    }

    @Test
    fun cardShowsItsSectionsAndPreviewNoPhotos() {
        signIn(); open("1001")
        listOf("Не включается, мигает индикатор контроллера", "Имя не указано", "Диагностика электрики", "Контроллер 48V 25A", "Стяжки",
            "Итого: 4000 ₽", "Фото этапов ремонта", "Дополнительные фото", "Комментариев пока нет", "уже был в ремонте: №1005").forEach(::see)
        // Repair 1003 is led by another master, so its photo sections are not rendered and
        // scrolling to them must fail.
        back(); open("1003"); see("Ремонт ведёт другой мастер")
        listOf("Фото этапов ремонта", "Дополнительные фото").forEach {
            assertThrows(AssertionError::class.java) { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(it)) }
        }
    }

    @Test
    fun acceptsOnlyOnShiftByIdAndByQrToken() {
        signIn("2222"); open("1003")
        // Without a started shift the accept button is disabled. Once the shift is on, a repair
        // can be accepted from its card and also after scanning its QR link.
        rule.onNodeWithTag("accept-repair").assertIsNotEnabled()
        back(); startShift(); open("1003")
        tapTag("accept-repair"); await(hasTestTag("send-review")); back()
        scan("https://crm.workshop.example/r/e75pwshnliYqc4biU20QYSeY0M06qBVLFQ8FY0Go-Ow"); tapTag("accept-repair"); await(hasTestTag("send-review"))
    }

    @Test
    fun addsJobsAndPartsAndStaffMovesBilling() {
        rule.onNodeWithText("Вход для администратора").performClick()
        rule.onNodeWithTag("login").performTextInput("admin"); rule.onNodeWithTag("password").performTextInput("admin12345")
        rule.onNodeWithTag("login-submit").performClick(); tapTag("nav-1"); open("1001")
        // One price-list job gives 1300. A manual job at 150 with quantity 2, fixed by manual,
        // adds 300 for 1600.
        tap("Добавить работу"); tap("Замена контроллера"); tap("Сохранить"); see("Работа по прайсу: 1300 ₽")
        manual("Своя работа (вручную)", "Чистка разъёма", "150"); see("Работа по прайсу: 1600 ₽")
        // Nine exceeds the stock, so saving is disabled. Two pieces give 4200, and the manual part
        // (2 × 50) brings it to 4300.
        tap("Добавить запчасть со склада"); tap("Камера 20x2.4"); type("Количество, шт", "9"); see("Столько нет на складе")
        rule.onNodeWithText("Сохранить").assertIsNotEnabled()
        type("Количество, шт", "2"); tap("Сохранить"); see("Запчасти, оплачиваемые отдельно: 4200 ₽")
        manual("Своя запчасть (купил сам)", "Изолента", "50"); see("Запчасти, оплачиваемые отдельно: 4300 ₽")
        // Once part-billing is switched, the parts are listed as counted in the price and the
        // total changes to 2400.
        tapTag("part-billing"); see("Учтено в прайсе (в итог не входит): 3540 ₽"); see("Итого: 2400 ₽")
    }

    @Test
    fun marksNoPartsWithReasonAndWaitingForPart() {
        signIn("2222"); open("1004")
        // The reason entered for needing no parts is shown on the card.
        noParts("Вилку выправили"); see("Ремонт без запчастей: Вилку выправили")
        // Switching to waiting for a part needs the part named. Afterwards "В работе" is a
        // clickable status again.
        tap("В работе"); tap("Ждёт запчасть"); type("Какая запчасть нужна", "Вилка 27.5"); tap("Сохранить")
        await(hasText("В работе") and hasClickAction())
    }

    @Test
    fun sendsToReviewOnlyWithPartsJobsAndAfterPhoto() {
        signIn("2222"); startShift(); open("1003"); tapTag("accept-repair"); tap("В работе")
        // Review is refused for missing parts (or no-parts mark), then for missing jobs, then for
        // a missing after-repair photo, in that order.
        tapTag("send-review"); see("Укажите запчасти или отметьте «Ремонт без запчастей»")
        noParts("Только регулировка"); tapTag("send-review"); see("Добавьте хотя бы одну выполненную работу")
        manual("Своя работа (вручную)", "Регулировка цепи", "300"); tapTag("send-review"); see("Сфотографируйте электровелосипед после ремонта")
        // Each shot fills one kind, so the same index 2 then points at the next kind still without
        // a photo.
        shoot(2); shoot(2)
        tapTag("send-review"); tap("Сохранить"); see("На проверке")
    }

    @Test
    fun commentsAndStaleVersionReloadsWithServerMessage() {
        signIn(); open("1001")
        type("Комментарий", "Проверил разъёмы"); tap("Сохранить комментарий"); await(hasText("Проверил разъёмы") and !hasSetTextAction())
        // Another client changes the repair meanwhile.
        CrmStub.rows("repairs", CrmStub.rows("repairs").onEach { it.asJsonObject.run { if (get("id").asString == "r-1001") { addProperty("comment", "Клиент торопит"); addProperty("version", 99) } } })
        type("Комментарий", "Заменил предохранитель"); tap("Сохранить комментарий")
        // After the conflict message, the card reloads and shows the server's comment.
        see("Ремонт уже изменён. Обновите карточку."); await(hasText("Клиент торопит") and !hasSetTextAction())
    }

    @Test
    fun takesPhotosOfEachKindAndOneFromTheGallery() {
        signIn(); open("1001")
        // Index 0 is always the first kind still without a photo, so photoKinds.size shots fill
        // every kind.
        repeat(photoKinds.size) { shoot(0) }
        photoKinds.forEach { see("✓ " + it.second) }
        loaded(photoKinds.size)
        tap("Добавить фото из галереи")
        // The gallery answers with a file Uri holding a JPEG, and the card then counts one extra
        // photo.
        answer(Intent().setData(Uri.fromFile(File(app.cacheDir, "picked.jpg").apply { outputStream().use(::jpeg) })))
        see("1 фото")
        // The picked photo is the last one in the repair's stored photos. The list is scrolled by
        // its id key, and its picture must then load.
        val picked = CrmStub.rows("repairs").map { it.asJsonObject }.first { it["id"].asString == "r-1001" }["photos"].asJsonArray.last()
        rule.onNode(hasScrollToIndexAction()).performScrollToKey(picked.asJsonObject["id"].asString); loaded(1)
    }

    @Test
    fun callsTheClientOrShowsTheNumber() {
        signIn(); open("1002")
        // The first tap must start ACTION_DIAL with the client's number.
        tap("Позвонить: +79161234567"); val dial = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "+79161234567", dial.action to dial.data!!.schemeSpecificPart)
        // From now on, starting an activity that nothing resolves throws, so the second tap must
        // fall back to showing the number.
        shadowOf(app).checkActivities(true)
        tap("Позвонить: +79161234567"); see("Не найдено приложение для звонков. Телефон: +79161234567")
    }

    /** Waits until [count] nodes match, scrolling the lazy lists on screen to one when none is composed yet. */
    private fun await(matcher: SemanticsMatcher, count: Int = 1) {
        // Counts matches against the number required.
        fun enough() = rule.onAllNodes(matcher).fetchSemanticsNodes().size >= count
        val lists = rule.onAllNodes(hasScrollToIndexAction())
        // Each scrollable list is tried in turn. runCatching is needed because scrolling to a node
        // a list does not hold throws.
        rule.waitUntil(30_000) { enough() || lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess } && enough() }
    }
    private fun see(text: String) = await(hasText(text, substring = true))
    /** Photos shown as pictures (not the placeholder line) among the rows on screen, without scrolling, which would restart their loading. */
    private fun loaded(count: Int) = rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Фото от", substring = true)).fetchSemanticsNodes().size >= count }
    private fun tapTag(tag: String) = tap(hasTestTag(tag))
    private fun tap(text: String, index: Int = 0) = tap(hasText(text), index)
    private fun tap(matcher: SemanticsMatcher, index: Int = 0) {
        // Waits for index + 1 enabled clickable matches, so that the [index] lookup below exists.
        val enabled = matcher and hasClickAction() and isEnabled()
        await(enabled, index + 1)
        // By its click action: a snackbar may still cover the buttons pinned at the bottom.
        reach(rule.onAllNodes(enabled)[index]).performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * performScrollTo needs a scrollable ancestor, so it is called only when the node has one.
     */
    private fun reach(node: SemanticsNodeInteraction) = node.apply { if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo() }
    /**
     * Finds the text field by its label, waits for it, scrolls it into view and replaces its
     * contents.
     */
    private fun type(label: String, text: String) = (hasSetTextAction() and hasText(label)).let { await(it); reach(rule.onNode(it)).performTextReplacement(text) }
    /**
     * Waits for an enabled "Обновить" so the card has finished loading before "Назад" is pressed.
     */
    private fun back() { await(hasText("Обновить") and isEnabled()); tap(hasContentDescription("Назад")) }
    private fun open(number: String) { tap("Заказ №$number"); await(hasText("Обновить") and isEnabled()) }
    /**
     * Starts the shift from tab nav-0, waits for its confirmation and returns to the repairs tab.
     */
    private fun startShift() { tapTag("nav-0"); tapTag("shift-start"); see("Смена начата"); tapTag("nav-1") }
    private fun noParts(reason: String) { tapTag("no-parts"); type("Почему запчасти не нужны", reason); tap("Сохранить") }
    /**
     * The quantity is always 2, which the totals checked in the tests rely on.
     */
    private fun manual(button: String, name: String, price: String) {
        tap(button); type("Название", name); type("Цена за единицу, ₽", price); type("Количество", "2"); tap("Сохранить")
    }

    /** Camera allowed; FileProvider's roots, cached per process, are read again for this run's cache dir. */
    private fun signIn(pin: String = "1111") {
        // The camera permission is granted up front, so photo and scanner flows need no permission
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        rule.onNodeWithTag("pin").performTextInput(pin)
        rule.onNodeWithTag("login-submit").performClick()
        // Sign-in ends on the repairs tab, nav-1.
        tapTag("nav-1")
    }

    /** Opens the scanner unless it is open; the camera stand-in then shows it a QR code. */
    private fun scan(raw: String) {
        // The scanner tab is opened only when it is not already on screen, since scan may be
        // called again while the scanner is open.
        if (rule.onAllNodesWithTag("scanner").fetchSemanticsNodes().isEmpty()) tapTag("nav-2")
        // Waits for the UI to go idle before QrCameraStub shows the code.
        await(hasTestTag("scanner")); rule.waitForIdle(); QrCameraStub.show(raw)
    }

    /** The camera app shoots for the index-th kind still without a photo, into the file the app gave it. */
    private fun shoot(index: Int) {
        // Counts the photos already taken, so the wait below needs exactly one more.
        val done = rule.onAllNodes(hasText("Переснять")).fetchSemanticsNodes().size
        tap("Сфотографировать", index)
        // peek leaves the started camera intent in place for answer, which consumes it. The JPEG
        // is written to the output Uri the app supplied.
        val output = shadowOf(rule.activity).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use(::jpeg)
        answer(null)
        await(hasText("Переснять"), done + 1)
    }

    /** The device activity the app started (camera or gallery) answers OK with [data]. */
    private fun answer(data: Intent?) = shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data) }

    /**
     * An 800×600 dark grey JPEG serves as both camera and gallery content.
     */
    private fun jpeg(out: OutputStream) =
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, out)
}
