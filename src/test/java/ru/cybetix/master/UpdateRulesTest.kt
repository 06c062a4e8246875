/*
 * Tests AppUpdateViewModel against Device, an in-memory UpdateBackend whose fields each test sets
 * directly, and AndroidUpdateBackend against Robolectric's DownloadManager. The view-model tests
 * call check, later and poll in order and read the state flow after each; the clock is passed as a
 * lambda so the throttle can be moved by hand. The backend test sets the shadow download's byte
 * counts and status, then reads progress and pending, and pending also removes stale downloads,
 * private copies and saved state.
 */
package ru.cybetix.master

import android.app.Application
import android.app.DownloadManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.cybetix.master.updates.AndroidUpdateBackend
import ru.cybetix.master.updates.AppRelease
import ru.cybetix.master.updates.AppUpdateViewModel
import ru.cybetix.master.updates.UpdateBackend
import ru.cybetix.master.updates.UpdatePhase.CURRENT
import ru.cybetix.master.updates.UpdatePhase.DOWNLOADING
import ru.cybetix.master.updates.UpdatePhase.ERROR
import ru.cybetix.master.updates.UpdatePhase.PAUSED
import ru.cybetix.master.updates.UpdatePhase.READY
import ru.cybetix.master.updates.UpdateState

/** The rules the update jobs rest on: the view model's throttle and phase guards, the backend's percentages and clean-up. */
@RunWith(AndroidJUnit4::class)
class UpdateRulesTest {
    /**
     * The version name follows the code, so release(22) is named 0.9.22.
     */
    private fun release(code: Long) = AppRelease(code, "0.9.$code", "https://crm.example/downloads/a.apk", "00", 1, 26)

    /** The platform side for the view model: a release on offer and one tracked download whose state the test sets. */
    private class Device(var offered: AppRelease) : UpdateBackend {
        // Installed build 21: release(21) counts as current, release(22) and later as newer.
        override val installedVersion = 21L
        override val sdk = 35
        var tracked: AppRelease? = null
        var state: UpdateState? = null
        // Counts calls to latest(), that is, how many checks reached the release source.
        var checks = 0
        override suspend fun latest() = offered.also { checks++ }
        override suspend fun pending() = tracked
        // Starting a download tracks the release and reports it as downloading with the default
        // progress.
        override suspend fun enqueue(release: AppRelease) { tracked = release; state = UpdateState(DOWNLOADING, release) }
        override suspend fun progress() = state
        override suspend fun discard() { tracked = null; state = null }
    }

    @Test
    fun automaticChecksRunOncePer15Minutes() = runBlocking {
        // The clock starts at 10 hours; the first check runs, one 14 minutes later is skipped, and
        // one 15 minutes after the first runs, making 2.
        var now = 10 * 60 * 60_000L
        val device = Device(release(21))
        val updates = AppUpdateViewModel(device) { now }
        updates.check()
        now += 14 * 60_000; updates.check()
        assertEquals(1, device.checks)
        now += 60_000; updates.check()
        // Moving the clock back an hour does not block the check: it runs, making 3.
        now -= 60 * 60_000; updates.check()
        assertEquals(3, device.checks)
        // force skips the throttle; release 21 equals the installed build, so the phase ends as
        // CURRENT.
        updates.check(force = true)
        assertEquals(4, device.checks)
        assertEquals(CURRENT, updates.state.value.phase)
    }

    @Test
    fun phasesGuardTheTrackedDownload() = runBlocking {
        val device = Device(release(22))
        val updates = AppUpdateViewModel(device)
        // Release 22 is newer than 21, so this check starts tracking its download.
        updates.check()
        // A tracked download is followed, not restarted, even by a forced check.
        device.offered = release(23)
        device.state = UpdateState(DOWNLOADING, release(22), 40)
        // later() hides the prompt; the forced check then only reads the tracked download's 40%,
        // without calling latest() again or switching to the offered 23.
        updates.later()
        updates.check(force = true)
        assertEquals(listOf(1, 40), listOf(device.checks, updates.state.value.progress))
        assertFalse(updates.state.value.showPrompt)
        // Polling leaves READY and ERROR as they are.
        device.state = UpdateState(READY, release(22), 100)
        updates.poll()
        device.state = UpdateState(DOWNLOADING, release(22), 50)
        updates.poll()
        assertEquals(READY, updates.state.value.phase)
        device.state = UpdateState(ERROR, release(22), message = "x")
        // This unforced check picks up the tracked ERROR state without another call to latest().
        updates.check()
        device.state = UpdateState(DOWNLOADING, release(22), 50)
        updates.poll()
        assertEquals(ERROR, updates.state.value.phase)
        // Only a forced check from ERROR drops the download and fetches the release again.
        updates.check(force = true)
        // Checks reach 2 and the tracked release becomes 23, the one now offered.
        assertEquals(listOf(2L, 23L), listOf(device.checks.toLong(), device.tracked!!.versionCode))
    }

    @Test
    fun backendReportsPercentAndCleansUp() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val manager = context.getSystemService(DownloadManager::class.java)!!
        val backend = AndroidUpdateBackend(context)
        backend.enqueue(release(22))
        // The enqueued request is the only row, so the first row's id names it.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val download = shadowOf(shadowOf(manager).getRequest(id))
        fun progress(done: Long, total: Long, status: Int = DownloadManager.STATUS_RUNNING) =
            download.run { bytesSoFar = done; totalSize = total; this.status = status }.let { runBlocking { backend.progress()!! } }
        // 150 of 200 gives 75; a total of 0 gives 0 rather than dividing by zero; 250 of 200 is
        // held at 99 while the status is running.
        assertEquals(listOf(75, 0, 99), listOf(progress(150, 200), progress(10, 0), progress(250, 200)).map { it.progress })
        // Paused at 50 of 200 keeps its percentage, 25, with phase PAUSED.
        assertEquals(PAUSED to 25, progress(50, 200, DownloadManager.STATUS_PAUSED).let { it.phase to it.progress })
        // A tracked release no newer than the installed build is dropped with its download and private copies.
        val copies = File(context.filesDir, "updates").apply { mkdirs() }
        File(copies, "update-22.apk").writeText("apk"); File(copies, "notes.txt").writeText("kept")
        assertEquals(release(22), backend.pending())
        // For a backend whose installed build is 22, release 22 is not newer: pending is null, the
        // download request is removed and update-22.apk deleted, while notes.txt stays.
        assertNull(AndroidUpdateBackend(context, installedVersion = 22).pending())
        assertEquals(listOf(0, 1), listOf(shadowOf(manager).requestCount, copies.list()!!.size))
        // The first backend sees the removal too, since both read the same saved state and
        // download.
        assertNull(backend.pending())
        // Saved state that is not a release of this app is wiped.
        val prefs = context.getSharedPreferences("app-update", 0)
        // A saved value of {} holds no release, so pending returns null and the whole preference
        // file is emptied.
        prefs.edit().putString("release", "{}").commit()
        assertNull(backend.pending())
        assertTrue(prefs.all.isEmpty())
    }
}
