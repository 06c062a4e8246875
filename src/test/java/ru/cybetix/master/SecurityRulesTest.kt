/*
 * Checks two lock rules without the UI. AppLockClock decides on each resume whether the app must
 * lock, and it reads the time from the lambda it is given. BindingStore keeps one revocation per
 * device in a queue until that revocation is marked delivered.
 */
package ru.cybetix.master

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.cybetix.master.security.AppLockClock
import ru.cybetix.master.security.BiometricBinding
import ru.cybetix.master.security.BindingStore
import ru.cybetix.master.security.DeviceRevocation

/** The rules the security jobs rest on: when the app locks, and the queue of revocations still to deliver. */
@RunWith(AndroidJUnit4::class)
class SecurityRulesTest {
    @get:Rule
    val stubs = StubsRule()

    @Test
    fun appLocksOnlyAfterFiveMinutesInTheBackgroundAndOncePerBackground() {
        // The clock reads now through the lambda, so adding to this variable moves time forward
        // without any waiting.
        var now = 1_000L
        val clock = AppLockClock { now }
        // A resume with no background before it does not lock.
        assertFalse(clock.resume())
        clock.background(); now += 299_999
        // 299_999 ms is one millisecond short of five minutes, so the app stays unlocked.
        assertFalse(clock.resume())
        clock.background(); now += 300_000
        // Exactly 300_000 ms locks, so the five-minute limit counts as reached when equal.
        assertTrue(clock.resume())
        // A second resume after the same background does not lock again.
        assertFalse(clock.resume())
    }

    @Test
    fun revocationQueueKeepsOneEntryPerDeviceUntilDelivered() {
        val store = BindingStore(ApplicationProvider.getApplicationContext())
        // Without its fourth argument, a binding is not queued and queue returns null; the pending
        // list below holds nothing for it.
        assertNull(store.queue(BiometricBinding("d-1", "e-ivan", "Phone")))
        store.queue(BiometricBinding("d-1", "e-ivan", "Phone", "t-1"))
        store.queue(BiometricBinding("d-2", "e-ivan", "Tablet", "t-2"))
        // A repeat for d-1 keeps the first entry, so pending shows t-1 and not t-3, in the order
        // the devices were first queued.
        store.queue(BiometricBinding("d-1", "e-ivan", "Phone", "t-3"))
        assertEquals(listOf(DeviceRevocation("d-1", "t-1"), DeviceRevocation("d-2", "t-2")), store.pending())
        // delivered removes an entry by device id alone.
        store.delivered("d-1")
        assertEquals(listOf(DeviceRevocation("d-2", "t-2")), store.pending())
    }
}
