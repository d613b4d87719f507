/*
 * Plays Unity's part on the Robolectric host for the tests and the start example: launches the
 * game activity, adds the notification plug-in, calls the bridge and reads back what reached the
 * Unity stand-in, the tray and the alarm manager.
 */
package com.synero

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.synero.command.R
import com.synero.core.internal.PluginManager
import com.synero.mine.build.block.craft.free.game.GameActivity
import java.time.Duration
import java.time.Instant
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog

object Host {
    fun launch(intent: Intent? = null, granted: Boolean = false): ActivityController<GameActivity> {
        if (granted) grantNotifications()
        // The host's clock starts at the wall time that java.util.Calendar reads, and due alarms fire
        // as it moves on.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        ShadowAlarmManager.setAutoSchedule(true)
        val controller = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        PluginManager.instance.addPlugin("Notification")
        return controller
    }

    fun grantNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun call(tag: String, message: String): String {
        val reply = PluginManager.instance.bridge.call(tag, message)
        idle()
        return reply
    }

    /** Runs the main looper, moving the clock on by the given seconds so that due alarms fire. */
    fun idle(seconds: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    fun unityMessages(): List<String> = ShadowLog.getLogsForTag("UnityPlayer").map { it.msg }

    fun logs(tag: String = "ee-x"): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    fun tray(): List<Notification> = shadowOf(service<NotificationManager>()).allNotifications

    fun alarms(): List<ShadowAlarmManager.ScheduledAlarm> = shadowOf(service<AlarmManager>()).scheduledAlarms

    /** The ad containers that NativeAdBridge laid over the activity's content. */
    fun ads(activity: Activity): List<FrameLayout> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return (0 until content.childCount).map { content.getChildAt(it) }
            .filterIsInstance<FrameLayout>()
            .filter { it.childCount == 1 && it.getChildAt(0) is MaxNativeAdView }
    }

    /** The lines that the debug overlay shows. */
    fun overlayRows(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.debugRecyclerView) ?: return listOf()
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.textItem).text.toString()
        }
    }

    private inline fun <reified T> service(): T =
        RuntimeEnvironment.getApplication().getSystemService(T::class.java)
}
