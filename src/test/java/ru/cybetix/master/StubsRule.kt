package ru.cybetix.master

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.sync.Mutex
import org.junit.rules.ExternalResource
import ru.cybetix.master.data.NetworkRepairRepository
import ru.cybetix.master.stubs.AndroidKeyStoreStub
import ru.cybetix.master.stubs.CrmStub

/**
 * Puts the stand-ins of stubs/ in place before the app starts: an empty keystore and the CRM server
 * at its seed; WorkManager runs on its test helper.
 */
class StubsRule : ExternalResource() {
    override fun before() {
        // install puts the keystore in place, and clear empties it of any keys a previous test
        // left.
        AndroidKeyStoreStub.install()
        AndroidKeyStoreStub.clear()
        // The server is started, then reset to its seed, so each test sees the same data.
        CrmStub.start()
        CrmStub.reset()
        // Gives the app a WorkManager without the platform's own initialisation.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        // A call that the previous test's app left in flight keeps the process-wide session lock
        // once that app's main looper is gone, so the lock is freed for this test's app.
        (NetworkRepairRepository::class.java.getDeclaredField("sessionLock").apply { isAccessible = true }.get(null) as Mutex)
            .let { if (it.isLocked) it.unlock() }
    }
}
