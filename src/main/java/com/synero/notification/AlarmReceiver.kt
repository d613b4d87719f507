/*
 * Posts a Notification that arrives ready-made in a broadcast Intent, along with its id. The
 * notification is read from the "ss-nn" extra and the id from "ss-nn-id". The receiver logs and
 * stops if the context or intent is null, if the id is missing or negative, or if the notification
 * cannot be read. A notification with no small icon, or a resource icon of id 0, is rebuilt around
 * a system icon before posting. Failures from notify are logged and not rethrown.
 */
package com.synero.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            Log.w("AlarmReceiver", "Context or Intent is null.")
            return
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Lấy notification an toàn
        val notification: Notification? = try {
            // API 33 added the typed getParcelableExtra overload, and older releases only have the
            // generic form. Any exception while unparceling is caught and treated the same as an
            // absent notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.getParcelableExtra(ID.K_NOTIFICATION, Notification::class.java)
            else
                intent.getParcelableExtra<Notification>(ID.K_NOTIFICATION)
        } catch (e: Exception) {
            Log.e("AlarmReceiver", "Failed to get Notification from Intent: ${e.message}")
            null
        }

        // The -1 default sends a missing id into the negative check below, so the broadcast is
        // dropped. Ids of 0 and up are accepted.
        val notificationId = intent.getIntExtra(ID.K_NOTIFICATION_ID, -1)

        if (notificationId < 0) {
            Log.w("AlarmReceiver", "Invalid notification ID: $notificationId")
            return
        }

        if (notification == null) {
            Log.w("AlarmReceiver", "Notification is null.")
            return
        }

        // Nếu notification dùng icon không tồn tại hoặc icon id = 0 -> fallback icon
        // Only a resource icon has an id to read; any other kind, such as a bitmap, is kept.
        val smallIcon = notification.smallIcon
        // The rebuilt copy keeps only the channel id (or "default" when that is null), the title
        // (falling back to "Notification") and the text (falling back to empty). Any content
        // intent or other fields of the original are not carried over.
        val safeNotification =
            if (smallIcon == null || smallIcon.type == Icon.TYPE_RESOURCE && smallIcon.resId == 0) {
                Log.w(
                    "AlarmReceiver",
                    "Notification has no valid small icon. Rebuilding with fallback icon."
                )
                NotificationCompat.Builder(context, notification.channelId ?: "default")
                    .setContentTitle(
                        notification.extras?.getCharSequence(Notification.EXTRA_TITLE) ?: "Notification"
                    )
                    .setContentText(
                        notification.extras?.getCharSequence(Notification.EXTRA_TEXT) ?: ""
                    )
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setAutoCancel(true)
                    .build()
            } else notification

        // Hiển thị notification an toàn
        try {
            // Posting with an id that is already shown replaces that notification.
            notificationManager.notify(notificationId, safeNotification)
        } catch (e: IllegalArgumentException) {
            // Bắt crash do icon hoặc notification không hợp lệ
            Log.e("AlarmReceiver", "Invalid notification: ${e.message}")
        } catch (e: Exception) {
            Log.e("AlarmReceiver", "Failed to show notification: ${e.message}", e)
        }
    }
}
