package ru.cybetix.master.security

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import ru.cybetix.master.data.KeystoreSessionStore
import ru.cybetix.master.data.NetworkRepairRepository
import ru.cybetix.master.data.SessionStorage

/**
 * Delivers the revocations queued in BindingStore. Each one leaves the queue only after the server
 * accepted it; any failure retries the rest later.
 */
class RevocationWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val store = BindingStore(applicationContext)
        val session: SessionStorage = KeystoreSessionStore(applicationContext)
        val repository = NetworkRepairRepository(session)
        return try {
            store.pending().forEach {
                repository.revokeBiometric(it)
                store.delivered(it.deviceId)
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val WORK = "cybetix-biometric-revocations"

        fun schedule(context: Context) {
            // REPLACE restarts delivery, so revocations queued meanwhile are picked up too.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<RevocationWorker>()
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        }
    }
}
