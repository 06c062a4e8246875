/*
 * Registers this device's Firebase token with the backend for the employee stored in the push
 * preferences. Every skip case returns success so WorkManager stops: no Firebase config, no
 * employee, no session, a staff session, a profile mismatch or an expired session. Any other
 * exception requests a retry with the backoff set when the work was enqueued. Cancellation is
 * rethrown instead.
 */
package ru.cybetix.master.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import ru.cybetix.master.data.KeystoreSessionStore
import ru.cybetix.master.data.NetworkRepairRepository
import ru.cybetix.master.data.SessionExpired
import ru.cybetix.master.data.SessionStorage

class PushRegistrationWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        if (!PushDevices.configured(applicationContext)) return Result.success()
        val employeeId = PushDevices.preferences(applicationContext)
            .getString("employee", null) ?: return Result.success()
        val session: SessionStorage = KeystoreSessionStore(applicationContext)
        val repository = NetworkRepairRepository(session)
        if (!repository.hasSession || repository.staffSession) return Result.success()
        return try {
            val profile = repository.profile()
            // A stored employee that differs from the server profile means the preferences are
            // stale, so no token is sent for the wrong account.
            if (profile.id != employeeId) return Result.success()
            val token = FirebaseMessaging.getInstance().token.resultAwait()
            repository.registerDevice(
                PushDevices.deviceId(applicationContext),
                token,
            )
            Result.success()
        } catch (expired: SessionExpired) {
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
