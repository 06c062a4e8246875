package ru.cybetix.master

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource
import ru.cybetix.master.stubs.AndroidKeyStoreStub
import ru.cybetix.master.stubs.CrmStub

/**
 * Puts the stand-ins of stubs/ in place before the app starts: an empty keystore and the CRM server
 * at its seed; WorkManager runs on its test helper.
 */
class StubsRule : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStub.install()
        AndroidKeyStoreStub.clear()
        CrmStub.start()
        CrmStub.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
    }
}
