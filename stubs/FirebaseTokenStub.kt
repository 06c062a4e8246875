// Stand-in for FirebaseMessaging's token call, which needs Google Play services and Google's servers:
// under Robolectric getToken() answers a fixed token at once. Installed for the test runs through
// src/test/resources/robolectric.properties (shadows=).
package ru.cybetix.master.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseMessaging::class)
class FirebaseTokenStub {
    /**
     * Always the same fixed token, unlike the real per-install one.
     */
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(TOKEN)

    companion object {
        const val TOKEN = "stub-fcm-token"
    }
}
