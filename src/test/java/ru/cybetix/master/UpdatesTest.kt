/*
 * Walks the app's update flow end to end: StubsRule resets CrmStub, a second rule offers release
 * 22 and marks the installed app as signed with the release key, then MainActivity starts and the
 * app begins the download by itself. Each test finishes or stalls the download from outside by
 * setting the shadow DownloadManager request's bytes, size and status, and reads the app's
 * reaction from the texts it shows. TestApk builds real APK files with command-line tools, so the
 * app's package, version and signer checks see genuine archives; keys and APKs are kept under
 * target/test-apk between runs.
 */
package ru.cybetix.master

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.URL
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.cybetix.master.stubs.CrmStub

/**
 * The update jobs, run through MainActivity against the stand-in CRM. Robolectric's shadows are the device:
 * DownloadManager (the test completes its downloads with what the server serves), the package manager and
 * the installer.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class UpdatesTest {
    @get:Rule(order = 0)
    val stubs = StubsRule()

    /** Before the app starts: it is installed signed with the release key, and the server offers 0.9.7. */
    @get:Rule(order = 1)
    val offered = object : ExternalResource() {
        override fun before() {
            // The served bytes are a real APK built as code 22, matching the offered version code.
            CrmStub.offerRelease(22, "0.9.7", apk.readBytes())
            // The app's own signer is set in the package manager's mutable package info, and an
            // update signed with another key is rejected against it.
            shadowOf(pm).getInternalMutablePackageInfo(app.packageName).signingInfo = TestApk.signing("release")
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Getters, so each use reads the current application and the APK file, which is built once and
     * then reused from disk.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val pm get() = app.packageManager
    private val apk get() = TestApk.build(22, "0.9.7", "release")
    private val manager get() = app.getSystemService(DownloadManager::class.java)!!

    /**
     * Substring match with no waiting; false when no node holds the text.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { shown(text) }
    /**
     * onNodeWithText needs exactly one exact-text match, or the click fails.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun signIn(tab: Int) {
        rule.onNodeWithTag("pin").performTextReplacement("1111")
        rule.onNodeWithTag("login-submit").performClick()
        waitFor("Заказ №1001")
        // The fingerprint offer may appear after sign-in; it is dismissed so the tabs can be
        // reached.
        if (shown("Включить вход по отпечатку")) click("Позже")
        // The tabs are disabled until the sign-in has loaded the whole overview.
        rule.waitUntil(20_000) { rule.onAllNodes(hasTestTag("nav-$tab") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav-$tab").performClick()
    }

    /** The download the app tracks, as the device's DownloadManager holds it. */
    private fun download() = shadowOf(shadowOf(manager).getRequest(
        manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }))

    /**
     * The device finishes the download with the file the stand-in server serves (signed with [key]), or with
     * [data]. Its package manager reads package and version from the APK; Robolectric reads no APK signatures,
     * so the signer is told for the app's private copy, the file it checks.
     */
    private fun complete(data: ByteArray? = null, status: Int = DownloadManager.STATUS_SUCCESSFUL, key: String = "release") {
        // Waits until the app has enqueued the download and shows 0% before finishing it.
        waitFor("Скачиваем обновление: 0%")
        val request = download()
        // Writes [data], or the bytes fetched from the request's own URL, to the request's
        // destination file.
        val file = File(request.destination.path!!).apply { writeBytes(data ?: URL(request.uri.toString()).readBytes()) }
        // getPackageArchiveInfo gives null for bytes that are not an APK, so only real archives
        // get a signer.
        pm.getPackageArchiveInfo(file.path, 0)?.let { info ->
            info.signingInfo = TestApk.signing(key)
            // The signer is registered for the private copy's path under files/updates, which has
            // the same file name as the download.
            shadowOf(pm).setPackageArchiveInfo(File(app.filesDir, "updates/${file.name}").absolutePath, info)
        }
        // Equal sizes and a final status mark the download as finished for the app to pick up.
        request.totalSize = file.length(); request.bytesSoFar = file.length(); request.status = status
    }

    @Test
    fun checksForAnUpdate() {
        signIn(3)
        waitFor("Скачиваем обновление: 0%")
        // Paused at 100 of 200 bytes shows 50% and the resume message; removing the request then
        // makes the app report it deleted.
        download().apply { totalSize = 200; bytesSoFar = 100; status = DownloadManager.STATUS_PAUSED }
        waitFor("Скачиваем обновление: 50%")
        waitFor("Загрузка продолжится, когда появится соединение.")
        manager.remove(download().id)
        waitFor("Загрузка была удалена. Повторите её.")
        // Release 21 is offered next, and the retry finds nothing newer than the installed app.
        CrmStub.offerRelease(21, "0.9.6-beta", apk.readBytes())
        click("Повторить")
        waitFor("Установлена последняя версия")
        // A minSdk of 99 is above the device's SDK, so the app refuses the release.
        CrmStub.offerRelease(22, "0.9.7", apk.readBytes(), minSdk = 99)
        click("Проверить")
        waitFor("Новая версия требует более новой версии Android.")
    }

    @Test
    fun verifiesTheDownload() {
        signIn(3)
        // Bytes that are not an APK fail the size check against the offered release first.
        complete("не APK".toByteArray())
        waitFor("Размер загруженного APK не совпадает. Повторите загрузку.")
        click("Повторить")
        complete(status = DownloadManager.STATUS_FAILED)
        waitFor("Не удалось скачать обновление. Проверьте интернет и повторите загрузку.")
        // Offered as 23 while the served APK is built as 22, so the version check fails.
        CrmStub.offerRelease(23, "0.9.8", apk.readBytes())
        click("Повторить")
        complete()
        waitFor("APK не соответствует новой версии CybeTix.")
        // An APK signed with the other key passes size and version but fails the signer check
        // against the installed app.
        CrmStub.offerRelease(22, "0.9.7", TestApk.build(22, "0.9.7", "other").readBytes())
        click("Повторить")
        complete(key = "other")
        waitFor("Подпись обновления отличается. Установка отменена.")
        CrmStub.offerRelease(22, "0.9.7", apk.readBytes())
        click("Повторить")
        complete()
        waitFor("Обновление 0.9.7 готово")
    }

    @Test
    fun installsTheUpdate() {
        signIn(3)
        complete()
        // The ready prompt shows on the home tab, and Later must hide it within 5 seconds.
        rule.onNodeWithTag("nav-0").performClick()
        waitFor("Обновление 0.9.7 готово")
        click("Позже")
        rule.waitUntil(5_000) { !shown("Обновление 0.9.7 готово") }
        rule.onNodeWithTag("nav-3").performClick()
        // Without permission to install packages, the app first opens the unknown-sources
        // settings.
        click("Обновить сейчас")
        val activity = shadowOf(rule.activity)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.nextStartedActivity.action)
        shadowOf(pm).setCanRequestPackageInstalls(true)
        // Going through STARTED back to RESUMED acts as the return from that settings screen once
        // the permission is granted.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Подтвердите обновление в окне Android.")
        // The installer is asked to view the APK through the app's FileProvider content URI with
        // the APK MIME type.
        val installer = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://ru.cybetix.master.updates/updates/update-22.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
    }
}

/** Builds, with Debian's aapt2 and apksigner, an APK of this app signed with a test key that keytool makes. */
object TestApk {
    private const val PASS = "testpass"
    private val dir = File("target/test-apk").apply { mkdirs() }

    /**
     * Reuses an APK already built for this key and version code; otherwise it makes the key if
     * needed, writes a manifest with the given version and min SDK 26, links it and signs it.
     */
    fun build(versionCode: Long, versionName: String, key: String): File = File(dir, "$key-$versionCode.apk").also { out ->
        if (out.isFile) return@also
        val keystore = File(dir, "$key.p12")
        // An EC P-256 key in a PKCS12 store, valid for 36500 days, generated once per key name and
        // kept for later runs.
        if (!keystore.isFile) run("keytool", "-genkeypair", "-keystore", keystore.path, "-storetype", "PKCS12", "-storepass", PASS,
            "-alias", key, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=$key", "-validity", "36500")
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="ru.cybetix.master"
                android:versionCode="$versionCode" android:versionName="$versionName"><uses-sdk android:minSdkVersion="26"/></manifest>""")
        }
        val unsigned = File(dir, "unsigned.apk")
        // aapt2 links the manifest alone against the framework resources, giving an APK with no
        // code.
        run("aapt2", "link", "-o", unsigned.path, "--manifest", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk")
        run("apksigner", "sign", "--ks", keystore.path, "--ks-pass", "pass:$PASS", "--out", out.path, unsigned.path)
    }

    /** The signer Robolectric's package manager reports for an APK signed with [key]. */
    fun signing(key: String): SigningInfo = SigningInfo().also { info ->
        val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "$key.p12").inputStream().use { load(it, PASS.toCharArray()) } }
        shadowOf(info).setSignatures(arrayOf(Signature(keys.getCertificate(key).encoded)))
    }

    private fun run(vararg command: String) {
        // Stderr is merged into stdout and read fully before waiting, so a full pipe cannot stall
        // the tool and a failure message carries all its output.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.first()} failed: $output" }
    }
}
