/*
 * Downloads, checks and hands over app updates on Android. enqueue queues a release with the
 * system DownloadManager and saves the download id and the release as JSON in a private
 * preferences file. pending reads that record back. progress polls the download, copies a finished
 * APK into app-private storage and validates it before it reports READY. installIntent validates
 * the private copy again and exposes it through FileProvider. discard resets the download, the
 * private copies, the preferences and the cached result; enqueue calls it first, and pending calls
 * it when the record is unreadable or not newer than installedVersion.
 */
package ru.cybetix.master.updates

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.core.content.FileProvider

import com.google.gson.Gson
import com.google.gson.JsonParser

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidUpdateBackend(
    context: Context,
    override val installedVersion: Long = 21L,
    private val client: ReleaseClient = ReleaseClient(),
) : UpdateBackend {
    private val app = context.applicationContext
    private val manager = app.getSystemService(DownloadManager::class.java)!!
    private val prefs = app.getSharedPreferences("app-update", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Release whose private APK last passed validateApk; progress uses it to skip copying and
     * checking again, and discard resets it.
     */
    private var verified: AppRelease? = null
    override val sdk = Build.VERSION.SDK_INT

    override suspend fun latest() = withContext(Dispatchers.IO) { client.latest() }

    private fun stored(): AppRelease? = prefs.getString("release", null)?.let(AppRelease::parse)
    /**
     * DownloadManager writes here, in the app's external downloads folder; the call throws when
     * getExternalFilesDir returns null, e.g. storage unavailable. versionCode 22 gives
     * update-22.apk.
     */
    private fun destination(release: AppRelease): File =
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IOException("Нет места для загрузки APK."), "update-${release.versionCode}.apk")
    /**
     * Private copy that validation and install read; its name matches the pattern discard deletes.
     */
    private fun internalFile(release: AppRelease): File =
        File(File(app.filesDir, "updates"), "update-${release.versionCode}.apk")

    override suspend fun pending(): AppRelease? = withContext(Dispatchers.IO) {
        // Any parse failure wipes the whole record, so a corrupt entry cannot persist across
        // calls.
        val release = try { stored() }
        catch (_: Exception) { discard(); null }
        // Stored state that is no newer than the installed build is dropped.
        if (release == null || release.versionCode > installedVersion) release
        else { discard(); null }
    }

    override suspend fun enqueue(release: AppRelease) = withContext(Dispatchers.IO) {
        // Clearing first leaves at most one queued download and one saved record.
        discard()
        val out = destination(release)
        // A file left from an earlier attempt is removed so the download starts from an empty
        // destination.
        if (out.exists() && !out.delete()) throw IOException("Не удалось подготовить загрузку APK.")
        val request = DownloadManager.Request(Uri.parse(release.apkUrl))
            .setTitle("Обновление CybeTix Мастер ${release.version}")
            .setDescription("После загрузки откройте CybeTix для установки")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverRoaming(false).setDestinationUri(Uri.fromFile(out))
        val id = manager.enqueue(request)
        val payload = JsonParser.parseString(gson.toJson(release)).asJsonObject
        payload.addProperty("packageName", "ru.cybetix.master")
        // commit is synchronous and returns false on failure; the queued download is then removed
        // so no download runs without a saved record.
        if (!prefs.edit().putLong("downloadId", id).putString("release", payload.toString()).commit()) {
            manager.remove(id)
            throw IOException("Не удалось сохранить состояние загрузки.")
        }
    }

    override suspend fun progress(): UpdateState? = withContext(Dispatchers.IO) {
        val release = pending() ?: return@withContext null
        if (verified == release && internalFile(release).isFile)
            return@withContext UpdateState(UpdatePhase.READY, release, 100)
        // -1 when no id is saved; the query then returns no row and the result is ERROR.
        val id = prefs.getLong("downloadId", -1L)
        val cursor = manager.query(DownloadManager.Query().setFilterById(id))
        cursor.use {
            if (!it.moveToFirst()) return@use UpdateState(UpdatePhase.ERROR, release,
                message = "Загрузка была удалена. Повторите её.")
            val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val done = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            // Capped at 99 so 100 appears only after validation: 5000000 of 5000000 bytes gives
            // 100, stored as 99; an unknown total (-1) gives 0.
            val percent = if (total > 0) (done * 100 / total).coerceIn(0, 99).toInt() else 0
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> try {
                    val saved = internalFile(release)
                    // Copy the finished download into internal storage, then validate and later
                    // install that copy.
                    saved.parentFile?.mkdirs(); destination(release).copyTo(saved, overwrite = true)
                    validateApk(saved, release); verified = release
                    UpdateState(UpdatePhase.READY, release, 100)
                } catch (error: Exception) {
                    UpdateState(UpdatePhase.ERROR, release,
                        message = error.message ?: "Не удалось проверить APK.")
                }
                DownloadManager.STATUS_FAILED -> {
                    val reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    val message = if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
                        "Недостаточно места. Освободите память и повторите загрузку."
                    else "Не удалось скачать обновление. Проверьте интернет и повторите загрузку."
                    UpdateState(UpdatePhase.ERROR, release, message = message)
                }
                DownloadManager.STATUS_PAUSED -> UpdateState(UpdatePhase.PAUSED, release, percent,
                    "Загрузка продолжится, когда появится соединение.")
                else -> UpdateState(UpdatePhase.DOWNLOADING, release, percent)
            }
        }
    }

    override suspend fun discard() = withContext(Dispatchers.IO) {
        // Only a non-negative saved id is removed from DownloadManager.
        prefs.getLong("downloadId", -1L).takeIf { it >= 0 }?.let(manager::remove)
        // listFiles returns null when the folder is missing; only files named update-<digits>.apk
        // are deleted. The external copy stays, and enqueue deletes it before reuse.
        File(app.filesDir, "updates").listFiles()
            ?.filter { file -> file.name.matches(Regex("""update-\d+\.apk""")) }
            ?.forEach { file -> file.delete() }
        // Clears every key, both downloadId and release.
        prefs.edit().clear().commit()
        verified = null
    }

    @Suppress("DEPRECATION")
    private fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else info.versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.signingInfo?.apkContentsSigners.orEmpty()
        else info.signatures.orEmpty()
        return signatures.map { it.toCharsString() }.toSet()
    }

    private fun validateApk(file: File, release: AppRelease) {
        verifyDownload(file, release)
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val pm = app.packageManager
        val downloaded = pm.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IOException("Файл не является Android-приложением.")
        val installed = pm.getPackageInfo(app.packageName, flags)
        // Package name, version code and version name must all equal the release, and the code
        // must be above installedVersion.
        if (downloaded.packageName != app.packageName || code(downloaded) != release.versionCode ||
            downloaded.versionName != release.version || code(downloaded) <= installedVersion)
            throw IOException("APK не соответствует новой версии CybeTix.")
        val installedSigners = signers(installed)
        // An empty installed set is rejected, so two empty sets never count as a match.
        if (installedSigners.isEmpty() || installedSigners != signers(downloaded))
            throw IOException("Подпись обновления отличается. Установка отменена.")
        // Uses the archive's own minSdkVersion and falls back to release.minSdk when
        // applicationInfo is null.
        if (Build.VERSION.SDK_INT < (downloaded.applicationInfo?.minSdkVersion ?: release.minSdk))
            throw IOException("Новая версия требует более новой версии Android.")
    }

    /**
     * The file is validated again on every call because it can change after progress reported
     * READY. The URI uses the authority "<packageName>.updates". The read grant lets the package
     * installer open it.
     */
    suspend fun installIntent(): Intent = withContext(Dispatchers.IO) {
        val release = pending() ?: throw IOException("Сначала скачайте обновление.")
        val file = internalFile(release)
        validateApk(file, release)
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", file)
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
