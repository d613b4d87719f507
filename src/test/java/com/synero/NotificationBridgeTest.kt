/*
 * Robolectric tests that drive the notification plug-in through Host: each test launches
 * GameActivity with the plug-in added, makes bridge calls by tag and checks the tray, the alarm
 * manager, the log and the messages sent to Unity. Sync replies come back from Host.call; async
 * ones are read from the UnityPlayer log by replies. The last two tests use Controller and
 * AlarmReceiver without the bridge.
 */
package com.synero

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import androidx.core.graphics.Insets
import com.synero.core.internal.PluginManager
import com.synero.mine.build.block.craft.free.game.GameActivity
import com.synero.notification.AlarmReceiver
import com.synero.notification.Controller
import com.synero.notification.CustomData
import com.synero.notification.DefaultData
import com.synero.notification.R
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationBridgeTest {
    private val hour = 60 * 60 * 1000L

    /**
     * Keeps the OnMessage lines of this tag and cuts out the message value; as that value is JSON
     * inside JSON, its quotes stay escaped, which is why expected replies carry backslashes.
     */
    private fun replies(tag: String) = Host.unityMessages()
        .filter { it.startsWith("""PluginManager.OnMessage: {"tag":"$tag",""") }
        .map { it.substringAfter("\"message\":\"").removeSuffix("\"}") }

    @Test
    fun scheduleInPostsAtOnceOrWhenItsAlarmFires() {
        Host.launch(granted = true)
        // Without delaySeconds the notification is posted at once.
        Host.call("NotificationBridgeScheduleIn", """{"id":1,"message":"now","title":"T"}""")
        assertEquals(listOf("T"), Host.tray().map { it.extras.getString(Notification.EXTRA_TITLE) })
        Host.call("NotificationBridgeScheduleIn", """{"id":2,"message":"later","delaySeconds":60}""")
        Host.call("NotificationBridgeScheduleIn", """{"id":3,"message":"often","delaySeconds":30,"repeatSeconds":90}""")
        // Only ids 2 and 3 have alarms; sorted by trigger time, the 30 s one with its 90,000 ms
        // repeat comes first and the one-off 60 s one second, 30 s apart within one second.
        val alarms = Host.alarms().sortedBy { it.triggerAtTime }
        assertEquals(listOf(AlarmManager.RTC_WAKEUP, AlarmManager.RTC_WAKEUP), alarms.map { it.type })
        assertEquals(listOf(90_000L, 0L), alarms.map { it.interval })
        assertEquals(30_000.0, (alarms[1].triggerAtTime - alarms[0].triggerAtTime).toDouble(), 1000.0)
        // After 59 s only the 30 s alarm has fired, so the tray holds two; one more second brings
        // the 60 s one.
        Host.idle(59)
        assertEquals(2, Host.tray().size)
        Host.idle(1)
        assertEquals(
            setOf("now", "often", "later"),
            Host.tray().map { it.extras.getString(Notification.EXTRA_TEXT) }.toSet(),
        )
    }

    @Test
    fun scheduleAtPostsNowWithoutATimeElseAtTheNextSuchTime() {
        Host.launch(granted = true)
        // atHour without atMinute posts at once.
        Host.call("NotificationBridgeScheduleAt", """{"id":1,"message":"now","atHour":9}""")
        assertEquals(1, Host.tray().size)
        val now = System.currentTimeMillis()
        // Times one hour ahead and one hour behind; the hour and minute of each are scheduled with
        // repeatDays 2.
        val later = Calendar.getInstance().apply { timeInMillis = now + hour }
        val earlier = Calendar.getInstance().apply { timeInMillis = now - hour }
        for ((id, time) in listOf(2 to later, 3 to earlier)) {
            val at = time.get(Calendar.HOUR_OF_DAY)
            val minute = time.get(Calendar.MINUTE)
            Host.call("NotificationBridgeScheduleAt", """{"id":$id,"message":"m","atHour":$at,"atMinute":$minute,"repeatDays":2}""")
        }
        val alarms = Host.alarms().sortedBy { it.triggerAtTime }
        // The time still ahead today fires in about 1 hour; the one already past today fires
        // tomorrow, 24 - 1 = 23 hours on; both repeat every 2 x 24 = 48 hours.
        assertEquals(hour.toDouble(), (alarms[0].triggerAtTime - now).toDouble(), 1000.0)
        assertEquals(23.0 * hour, (alarms[1].triggerAtTime - now).toDouble(), 1000.0)
        assertEquals(listOf(48 * hour, 48 * hour), alarms.map { it.interval })
    }

    @Test
    fun schedulingIsRefusedWithoutPermissionAndBadPayloadsAreLogged() {
        // Launched without the notification permission, so both schedule calls are refused and
        // logged.
        Host.launch()
        Host.call("NotificationBridgeScheduleIn", """{"id":1,"message":"m"}""")
        Host.call("NotificationBridgeScheduleAt", """{"id":2,"message":"m"}""")
        assertEquals(listOf<Notification>(), Host.tray())
        assertTrue(Host.logs().containsAll(listOf(
            "com.synero.NotificationBridge: scheduleIn: permission denied",
            "com.synero.NotificationBridge: scheduleAt: permission denied",
        )))
        // The plug-in is removed and added again around the grant, so a new instance starts with
        // the permission.
        PluginManager.instance.removePlugin("Notification")
        Host.grantNotifications()
        PluginManager.instance.addPlugin("Notification")
        // A payload with only an id and a cancel list that is not numbers are both logged under
        // their method names.
        Host.call("NotificationBridgeScheduleIn", """{"id":1}""")
        Host.call("NotificationBridgeCancelNotification", "[x]")
        assertTrue(Host.logs().containsAll(listOf(
            "com.synero.NotificationBridge: scheduleIn",
            "com.synero.NotificationBridge: cancelNotifications",
        )))
        // Each of the two ScheduleIn calls still sends Unity an empty reply, whether refused or
        // failed.
        assertEquals(listOf("", ""), replies("NotificationBridgeScheduleIn"))
    }

    @Test
    fun cancelRemovesEachListedNotification() {
        Host.launch(granted = true)
        for (id in listOf(3, 7, 8)) {
            Host.call("NotificationBridgeScheduleIn", """{"id":$id,"message":"m"}""")
        }
        // Cancelling 3 and 7 leaves only 8, read back from the id extra of its content intent (-1
        // if missing).
        Host.call("NotificationBridgeCancelNotification", "[3,7]")
        assertEquals(1, Host.tray().size)
        assertEquals(8, shadowOf(Host.tray()[0].contentIntent).savedIntent.getIntExtra("ss-nn-id", -1))
    }

    @Test
    fun aTappedNotificationOpensTheGameWithItsIdAndData() {
        Host.launch(granted = true)
        Host.call("NotificationBridgeScheduleIn", """{"id":5,"message":"m","extraData":"chest"}""")
        Host.call("NotificationBridgeScheduleIn", """{"id":6,"message":"m","extraData":"gold"}""")
        // Relaunching with a copy of the first notification's tap intent makes GetNotificationData
        // reply its id 5 and data, and the opened notification leaves the tray.
        val tap = shadowOf(Host.tray()[0].contentIntent).savedIntent
        Host.launch(Intent(tap))
        Host.call("NotificationBridgeGetNotificationData", "")
        assertEquals(listOf("""{\"id\":5,\"data\":\"chest\"}"""), replies("NotificationBridgeGetNotificationData"))
        assertEquals(1, Host.tray().size)
        // A launch without a tap intent replies id -1 and null data.
        Host.launch()
        Host.call("NotificationBridgeGetNotificationData", "")
        assertEquals("""{\"id\":-1,\"data\":null}""", replies("NotificationBridgeGetNotificationData").last())
    }

    @Test
    fun askPermissionSendsAPermanentDenialToTheSettingsPage() {
        val activity = Host.launch().get()
        Host.call("NotificationBridgeAskPermission", "")
        // The first request is denied; the next ask opens the app's details settings for a result
        // instead of asking again, and replies false.
        activity.onRequestPermissionsResult(
            100,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        Host.call("NotificationBridgeAskPermission", "")
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        assertEquals(listOf("false"), replies("NotificationBridgeAskPermission"))
        Host.grantNotifications()
        // Coming back from settings replies true once the permission is granted, though the result
        // code is RESULT_CANCELED.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("false", "true"), replies("NotificationBridgeAskPermission"))
        PluginManager.instance.removePlugin("Notification")
        val manager = PluginManager.instance
        // A bridge built directly with the application and null as its fourth argument replies
        // false to the ask, though the permission is granted.
        NotificationBridge(manager.bridge, manager.logger, activity.application, null, Insets.NONE)
        Host.call("NotificationBridgeAskPermission", "")
        assertEquals(listOf("false", "true", "false"), replies("NotificationBridgeAskPermission"))
    }

    @Test
    fun controllerShowsDefaultAndCustomLayouts() {
        Host.grantNotifications()
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val controller = Controller(PluginManager.instance.logger, activity)
        // The default layout keeps its text and gets a large icon; the custom one uses
        // ss_notification_1 as its content view.
        controller.showNotification(DefaultData(1, "Title", "Text"))
        controller.showNotification(CustomData(2, "Custom", "Body"))
        val (default, custom) = Host.tray()
        assertEquals("Text", default.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(default.getLargeIcon() != null)
        assertEquals(R.layout.ss_notification_1, custom.contentView.layoutId)
    }

    @Test
    fun alarmReceiverRebuildsANotificationWithoutIconAndDropsBadIds() {
        val context = RuntimeEnvironment.getApplication()
        val bare = Notification().apply { extras.putString(Notification.EXTRA_TITLE, "T") }
        // A notification without a small icon is sent with ids -1 and 4: only id 4 is posted,
        // given ic_dialog_info as its icon.
        for (id in listOf(-1, 4)) {
            AlarmReceiver().onReceive(context, Intent().putExtra("ss-nn", bare).putExtra("ss-nn-id", id))
        }
        val bitmap = Icon.createWithBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        val drawn = Notification.Builder(context, "c").setSmallIcon(bitmap).build()
        AlarmReceiver().onReceive(context, Intent().putExtra("ss-nn", drawn).putExtra("ss-nn-id", 5))
        // single asserts exactly one notification on each side: the rebuilt one with a resource
        // icon, and the one that keeps its bitmap icon.
        val (posted, kept) = Host.tray().partition { it.smallIcon.type == Icon.TYPE_RESOURCE }.toList().map { it.single() }
        assertEquals(Icon.TYPE_BITMAP, kept.smallIcon.type)
        assertEquals(android.R.drawable.ic_dialog_info, posted.smallIcon.resId)
        assertEquals("T", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
