/*
 * Schedules a ready-built Notification through AlarmManager by packing it into a broadcast
 * PendingIntent aimed at AlarmReceiver. Both schedule overloads follow the same order: build the
 * intent, cancel any alarm that matches it, then register a new RTC_WAKEUP alarm. ScheduleIn sets
 * an alarm relative to now, firing once or repeating exactly. ScheduleAt sets an inexact
 * daily-based repeat at a clock time.
 */
package com.synero.notification

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.synero.core.ILogger
import java.util.Calendar

class Scheduler(
    private val _logger: ILogger,
    private val _context: Context,
) {
    /**
     * Resolved on first use, so the system service is not looked up during construction.
     */
    private val _alarmManager by lazy { _context.getSystemService(Context.ALARM_SERVICE) as AlarmManager }

    fun schedule(notificationId: Int, notification: Notification, data: ScheduleIn) {
        val intent = createIntent(notificationId, notification)
        // Wall-clock trigger time, for example delaySeconds 30 fires 30000 ms after now.
        val triggerTime = System.currentTimeMillis() + data.delaySeconds * 1000

        if (data.repeatSeconds > 0) {

            _logger.info("Set delay after ${data.delaySeconds}s each ${data.repeatSeconds}s")

            // Cancelling first drops any earlier alarm for this notification id before the new one
            // is registered.
            _alarmManager.cancel(intent)
            _alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                data.repeatSeconds * 1000,
                intent,
            )
        } else {
            _logger.info("Set delay after ${data.delaySeconds}s once")
            _alarmManager.cancel(intent)
            _alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, intent)
        }
    }

    fun schedule(notificationId: Int, notification: Notification, data: ScheduleAt) {
        val intent = createIntent(notificationId, notification)

        val currentTime = System.currentTimeMillis()
        val calendar = Calendar.getInstance().apply {
            timeInMillis = currentTime
            set(Calendar.HOUR_OF_DAY, data.hour)
            set(Calendar.MINUTE, data.minute)
        }

        val currentCalendar = Calendar.getInstance()
        // If today's target time has already passed, it moves to the same time tomorrow, for
        // example at 18:00 a 9:30 target becomes 9:30 the next day.
        if (currentCalendar.after(calendar)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)

            _logger.info("Set calender at ${data.hour}h:${data.minute}m tomorrow")
        } else {
            _logger.info("Set calender at ${data.hour}h:${data.minute}m today")
        }

        val startTime = calendar.timeInMillis
        // Converts days to milliseconds, so repeatDays 2 gives 172800000. Multiplying by a Long
        // makes the product a Long.
        val repeatTime = 1000 * 60 * 60 * 24 * data.repeatDays.toLong()
        _alarmManager.cancel(intent)
        _alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            startTime,
            repeatTime,
            intent,
        )
    }

    private fun createIntent(
        notificationId: Int,
        notification: Notification,
    ): PendingIntent {
        val intent = Intent(_context, AlarmReceiver::class.java).apply {
            putExtra(ID.K_NOTIFICATION, notification)
            putExtra(ID.K_NOTIFICATION_ID, notificationId)
        }

        // The notification id is the request code, so each id gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an existing PendingIntent so that it carries the new
        // extras.
        return PendingIntent.getBroadcast(
            _context,
            notificationId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT,
        )
    }
}
