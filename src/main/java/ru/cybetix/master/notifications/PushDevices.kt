/*
 * Keeps push state for the device in the "push_device" preferences (employee, seen ids, device id)
 * and schedules token registration through WorkManager. identity runs when the signed-in employee
 * changes. It resets the seen set and clears notifications, and on logout cancels both
 * registration works. Otherwise it enables Firebase Messaging auto-init, then enqueues a one-shot
 * and a 15-minute periodic PushRegistrationWorker, both needing a connected network. schedule is
 * also reached from token refresh, and does nothing without a stored employee or Firebase config.
 */
package ru.cybetix.master.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import java.util.concurrent.TimeUnit

object PushDevices {
    const val CHANNEL = "repair_assignments"
    private const val WORK = "cybetix-push-registration"
    private const val PERIODIC = "cybetix-push-registration-periodic"

    /**
     * initializeApp returns the existing app if one is already set up, and null when no Firebase
     * options can be loaded from resources.
     */
    fun configured(context: Context): Boolean = FirebaseApp.initializeApp(context) != null

    fun preferences(context: Context) = context.getSharedPreferences("push_device", Context.MODE_PRIVATE)

    /**
     * This is called before each notify. Creating a channel that already exists only updates its
     * name and description, so any importance the user has changed is kept.
     */
    fun channel(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Назначения ремонтов", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Новые ремонты и назначения мастеру"
            },
        )
    }

    // Идентификатор устройства создаётся один раз и затем берётся из настроек.
    @Synchronized
    fun deviceId(context: Context): String {
        val preferences = preferences(context)
        // @Synchronized keeps two callers from storing different ids. check throws if commit
        // fails, so an id is never returned without being saved.
        return preferences.getString("id", null) ?: UUID.randomUUID().toString().also {
            check(preferences.edit().putString("id", it).commit())
        }
    }

    fun identity(context: Context, employeeId: String?) {
        val preferences = preferences(context)
        val previous = preferences.getString("employee", null)
        // Any change, including to or from null, drops the previous employee's seen ids and
        // visible notifications.
        if (previous != employeeId) {
            preferences.edit().putString("employee", employeeId).remove("seen").commit()
            context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        }
        // With no employee, no registration work is left queued.
        if (employeeId == null) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK)
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
            return
        }
        if (!configured(context)) return
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        schedule(context)
        // KEEP leaves an existing periodic schedule untouched, so repeated identity calls don't
        // restart its timer.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<PushRegistrationWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints())
                .build(),
        )
    }

    fun schedule(context: Context) {
        if (preferences(context).getString("employee", null) == null || !configured(context)) return
        // REPLACE swaps any pending one-shot for a new one. After Result.retry, the exponential
        // backoff starts at 30 seconds.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<PushRegistrationWorker>()
                .setConstraints(constraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build(),
        )
    }

    private fun constraints() = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()
}
