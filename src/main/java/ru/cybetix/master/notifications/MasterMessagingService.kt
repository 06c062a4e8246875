/*
 * Turns incoming Firebase Cloud Messaging data messages into notifications, and on a token refresh
 * only asks PushDevices to schedule registration. Each message is dropped while no session is
 * stored. Update messages go to showUpdate. Other messages get their id from
 * PushPayload.notificationId, using the employee stored in the push_device preferences. Both paths
 * skip ids already in the shared "seen" set, and add an id to it only after notify returns without
 * a SecurityException.
 */
package ru.cybetix.master.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.cybetix.master.MainActivity
import ru.cybetix.master.R
import ru.cybetix.master.data.KeystoreSessionStore

class MasterMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushDevices.schedule(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val preferences = PushDevices.preferences(this)
        // The session check runs before any kind is looked at, so update pushes are also dropped
        // while no session is stored.
        if (KeystoreSessionStore(this).read() == null) return

        if (message.data["kind"] == "APP_UPDATE") {
            showUpdate(message.data, preferences)
            return
        }

        // A null id ends handling here, so nothing is shown and nothing is recorded.
        val id = PushPayload.notificationId(
            message.data,
            preferences.getString("employee", null),
        ) ?: return
        // Returning before the id is recorded means the same push can still be shown later, once
        // notifications are enabled.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return
        val seen = preferences.getStringSet("seen", emptySet()).orEmpty()
        if (id in seen) return

        PushDevices.channel(this)
        // PendingIntent matching ignores extras, so a per-id action keeps each notification's
        // intent distinct under request code 0. Without it, FLAG_UPDATE_CURRENT would rewrite the
        // extras of an earlier notification.
        val intent = Intent(this, MainActivity::class.java).putExtra("notificationId", id)
            .setAction("ru.cybetix.master.NOTIFICATION.$id")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val opened = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Title and body are cut to 150 and 500 characters, with fixed fallbacks when the keys are
        // missing.
        val notification = NotificationCompat.Builder(this, PushDevices.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(message.data["title"]?.take(150) ?: "CybeTix")
            .setContentText(message.data["body"]?.take(500) ?: "Новое назначение")
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.data["body"]?.take(500)))
            .setContentIntent(opened)
            .setAutoCancel(true)
            .build()
        try {
            // The tag is the payload id and the numeric id is 0, so each distinct id gets its own
            // notification. Update notifications use numeric id 1.
            getSystemService(NotificationManager::class.java)!!.notify(id, 0, notification)
            // The stored set is cut to 199 entries before the new id is added, so it holds at most
            // 200. commit writes synchronously before the service returns.
            preferences.edit().putStringSet("seen", (seen.toList().takeLast(199) + id).toSet()).commit()
        } catch (e: SecurityException) {
        }
    }
    /**
     * Shows the update notification; it follows the same order of checks, channel creation, notify
     * and then record as onMessageReceived.
     */
    private fun showUpdate(data: Map<String, String>, prefs: SharedPreferences) {
        // 21 is passed as the installed version code. With a matching employeeId, versionCode "22"
        // passes, while "21" or "abc" returns early.
        if (!UpdatePush.relevant(data, prefs.getString("employee", null), 21)) return
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return

        // For versionCode 22 the id is "update-22". It shares the seen set with assignment ids, so
        // each version is announced once per employee.
        val id = "update-" + data["versionCode"]
        if (id in prefs.getStringSet("seen", emptySet()).orEmpty()) return

        PushDevices.channel(this)
        // Request code 1 and a fixed action make every update notification reuse one
        // PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
        val opened = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java)
                .putExtra("openUpdate", true)
                .setAction("ru.cybetix.master.UPDATE")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, PushDevices.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Доступна новая версия CybeTix Master")
            .setContentText("Версия ${data["versionName"]?.take(20).orEmpty()}. Нажмите, чтобы обновить.")
            .setContentIntent(opened)
            .setAutoCancel(true)
            .build()
        try {
            getSystemService(NotificationManager::class.java)!!.notify(id, 1, notification)
            // The set is read again here instead of reusing the copy checked above.
            prefs.edit().putStringSet("seen", (prefs.getStringSet("seen", emptySet()).orEmpty().toList().takeLast(199) + id).toSet()).commit()
        } catch (e: SecurityException) {
        }
    }
}
