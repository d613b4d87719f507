package com.synero.notification

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.res.ResourcesCompat
import androidx.emoji2.text.EmojiCompat

import com.synero.DScheduleAt
import com.synero.DScheduleIn
import com.synero.core.ILogger

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@Suppress("DEPRECATION")
class Controller(private val _logger: ILogger, private val _context: Context) {

    /**
     * Only the EmojiCompat success callback sets this to true. While it is false, emojiText
     * returns text untouched, with no unescaping.
     */
    private var _canUseEmoji = false
    private val _scheduler = Scheduler(_logger, _context)

    /**
     * This is the same resource string that createChannel registers, so every notification built
     * here lands in that channel.
     */
    private val _channelId = _context.getString(R.string.nn_channel_id)

    suspend fun initialize() {
        createChannel()
        EmojiCompat.init(_context)
        // initialize does not return until a callback resumes it. The failure callback resumes
        // too, which leaves emoji processing off.
        suspendCoroutine { continuation ->
            EmojiCompat.get().registerInitCallback(object : EmojiCompat.InitCallback() {
                override fun onInitialized() {
                    _canUseEmoji = true
                    _logger.info("EmojiCompat initialized")
                    continuation.resume(Unit)
                }

                override fun onFailed(throwable: Throwable?) {
                    _canUseEmoji = false
                    _logger.error("EmojiCompat initialization failed")
                    continuation.resume(Unit)
                }
            })
        }
    }

    fun showNotification(data: DefaultData) {
        try {
            show(data.notificationId, createNotification(data))
        } catch (e: Exception) {
            _logger.error("showNotification", e)
        }
    }

    fun showNotification(data: CustomData) {
        try {
            show(data.notificationId, createNotification(data))
        } catch (e: Exception) {
            _logger.error("showNotification", e)
        }
    }

    fun scheduleNotification(data: DScheduleIn) {
        try {
            val title = data.title ?: _context.getString(R.string.nn_default_title)
            val notification = createNotification(
                DefaultData(
                    data.id,
                    title,
                    data.message,
                ),
                data.extraData,
            )
            // A delay of exactly 0 posts at once. Any other value, negative included, goes to the
            // scheduler together with the repeat interval.
            if (data.delaySeconds == 0L) {
                show(data.id, notification)
            } else {
                _scheduler.schedule(data.id, notification, ScheduleIn(data.delaySeconds, data.repeatSeconds))
            }
        } catch (e: Exception) {
            _logger.error("scheduleNotification", e)
        }
    }

    fun scheduleNotification(
        data: DScheduleAt
    ) {
        try {
            val title = data.title ?: _context.getString(R.string.nn_default_title)
            val notification = createNotification(
                DefaultData(
                    data.id,
                    title,
                    data.message,
                ),
                data.extraData,
            )
            // If either hour or minute is null, the notification is posted immediately and
            // repeatDays is ignored. Otherwise hour, minute and repeatDays go to the scheduler.
            if (data.atHour == null || data.atMinute == null) {
                show(data.id, notification)
            } else {
                _scheduler.schedule(data.id, notification, ScheduleAt(
                    data.atHour,
                    data.atMinute,
                    data.repeatDays,
                ))
            }
        } catch (e: Exception) {
            _logger.error("scheduleNotification", e)
        }
    }

    /**
     * Reads "ss-nn-id" and "ss-nn-extra" from the intent that started the activity. A non-negative
     * id also removes that notification from the tray. A missing id gives -1, and having no
     * activity or an exception gives (-1, null).
     */
    fun getNotificationData(): NotificationCallbackData {
        try {
            val intent = (_context as? Activity)?.intent ?: return NotificationCallbackData(-1, null)
            val notificationId = intent.getIntExtra(ID.K_NOTIFICATION_ID, -1)
            if (notificationId >= 0) {
                NotificationManagerCompat.from(_context).cancel(notificationId)
            }
            val extra = intent.getStringExtra(ID.K_NOTIFICATION_EXTRA)
            return NotificationCallbackData(notificationId, extra)
        } catch (e: Exception) {
            _logger.error("getNotificationData", e)
            return NotificationCallbackData(-1, null)
        }
    }

    /**
     * An exception partway through ends the loop, so the remaining ids stay shown.
     */
    fun cancelNotification(notificationIds: List<Int>) {
        try {
            for (notificationId in notificationIds) {
                NotificationManagerCompat.from(_context).cancel(notificationId)
            }
        } catch (e: Exception) {
            _logger.error("cancelNotification", e)
        }
    }

    private fun createNotification(data: DefaultData, extraData: String? = null): Notification {
        val packageName = _context.packageName
        val intent = createPendingIntent(packageName, data.notificationId, extraData)
        val title = emojiText(data.title)
        val content = emojiText(data.content)
        val resource = _context.resources
        // getIdentifier looks the name up in the host app's package and returns 0 when no such
        // resource exists.
        val smallIconId = resource.getIdentifier("ic_notification", "drawable", packageName)
        val largeIconId = resource.getIdentifier("app_icon", "mipmap", packageName)
        // The app_icon mipmap is converted to a Bitmap. When the conversion yields null, no large
        // icon is set.
        val largeIcon = convertToBitmap(resource, largeIconId)
        val builder = NotificationCompat.Builder(_context, _channelId)
            .setSmallIcon(smallIconId)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(intent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }
        return builder.build()
    }

    private fun createNotification(data: CustomData): Notification {
        val packageName = _context.packageName
        val intent = createPendingIntent(packageName, data.notificationId, null)
        val title = emojiText(data.title)
        val content = emojiText(data.content)
        // Title and content fill the two text views of the ss_notification_1 layout.
        // DecoratedCustomViewStyle keeps the system header and icon around the custom view.
        val view = RemoteViews(packageName, R.layout.ss_notification_1)
        view.setTextViewText(R.id.noti_title, title)
        view.setTextViewText(R.id.noti_content, content)
        val builder = NotificationCompat.Builder(_context, _channelId)
            .setSmallIcon(_context.resources.getIdentifier("ic_notification", "drawable", packageName))
            .setCustomContentView(view)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setContentIntent(intent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        return builder.build()
    }

    /**
     * NEW_TASK with CLEAR_TOP reopens the app's existing task with the launch activity on top.
     * The intent carries the notification id and extra data that getNotificationData reads, and the
     * id is the request code, so each notification id gets its own PendingIntent; UPDATE_CURRENT
     * gives it the latest extras. FLAG_IMMUTABLE is required when targeting API 31 and up.
     */
    private fun createPendingIntent(packageName: String, notificationId: Int, extraData: String?): PendingIntent {
        val intent = _context.packageManager.getLaunchIntentForPackage(packageName)
        intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent?.putExtra(ID.K_NOTIFICATION_ID, notificationId)
        intent?.putExtra(ID.K_NOTIFICATION_EXTRA, extraData)
        return PendingIntent.getActivity(
            _context,
            notificationId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun show(notificationId: Int, notification: Notification) {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older releases post
            // without the check. If the permission is denied, the notification is dropped and only
            // logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ActivityCompat.checkSelfPermission(
                        _context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    NotificationManagerCompat.from(_context)
                        .notify(notificationId, notification)
                } else {
                    _logger.error("showNotification: permission denied")
                }
            } else {
                NotificationManagerCompat.from(_context)
                    .notify(notificationId, notification)
            }
        } catch (e: Exception) {
            _logger.error("showNotification", e)
        }
    }

    /**
     * With emoji available, escapes are decoded first and then EmojiCompat returns a CharSequence
     * that may carry emoji spans. Otherwise the raw string is returned, escapes included.
     */
    private fun emojiText(text: String) = if (_canUseEmoji) {
        EmojiCompat.get().process(unescapeString(text))
    } else {
        text
    }

    /**
     * The channel id and name come from string resources, with default importance.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            _context.getString(R.string.nn_channel_id),
            _context.getString(R.string.nn_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = _context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun convertToBitmap(res: Resources, largeIconResId: Int): Bitmap? {
        try {
            val largeIconDrawable = ResourcesCompat.getDrawable(res, largeIconResId, null)
            // A BitmapDrawable's own bitmap is returned directly. Any other drawable, such as an
            // adaptive icon, is stretched onto a new 96×96 ARGB canvas. A missing resource makes
            // getDrawable throw, and the catch then returns null.
            if (largeIconDrawable is BitmapDrawable) {
                return largeIconDrawable.bitmap
            }
            val bitmap = Bitmap.createBitmap(
                96,
                96,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            largeIconDrawable?.setBounds(0, 0, canvas.width, canvas.height)
            largeIconDrawable?.draw(canvas)
            return bitmap
        } catch (e: Exception) {
            _logger.error("createNotification: failed to load large icon", e)
        }
        return null
    }
}

/**
 * Replaces every \uXXXX escape sequence in the input string with the character it encodes. A \u
 * without four hex digits after it, as in a file path, is kept as it is.
 */
fun unescapeString(s: String): String {
    if (s.indexOf("\\u") == -1) {
        return s
    }
    var rest = s
    var processedString = ""
    var escapeIndex = rest.indexOf("\\u")
    while (escapeIndex != -1) {
        if (escapeIndex != 0) {
            processedString += rest.substring(0, escapeIndex)
        }
        rest = rest.substring(escapeIndex + 2)
        val hex = rest.take(4)
        if (hex.length < 4 || hex.any { Character.digit(it, 16) < 0 }) {
            processedString += "\\u"
        } else {
            val codePoint = hex.toInt(16)
            rest = rest.substring(4)
            processedString += codePoint.toChar()
        }
        escapeIndex = rest.indexOf("\\u")
    }
    processedString += rest
    return processedString
}
