/*
 * The start: plays Unity's part on the Android host (Robolectric). It launches the game activity,
 * adds the notification plug-in, then runs the input file named by -Dinput, one call a line:
 *   <bridge tag> <json message>                          a call through the message bridge
 *   ShowNativeAd <id> <ad unit id> <left> <top> <width> <height>, HideAd <id>   ("" for empty)
 *   <SelfCmd key> <data>                                 a debug command
 *   debug <text>                                         a line on the debug overlay
 *   permission grant|deny                                the user's answer to a permission request
 *   wait <seconds>                                       the clock moves on, so that due alarms fire
 * After each line it prints the reply, the messages sent to Unity, the plug-in's log, the tray,
 * the alarms, the ads on screen and the debug overlay.
 */
package com.synero

import android.Manifest
import android.app.Notification
import android.content.pm.PackageManager
import android.widget.TextView
import com.synero.ads.NativeAdBridge
import com.synero.com.synero.command.SelfCmd
import com.synero.com.synero.debug.DebugController
import com.synero.debug.BlankFragment
import java.io.File
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class StartExample {
    @Test
    fun run() {
        val activity = Host.launch().get()
        val debug = DebugController(activity)
        val selfCmd = SelfCmd(debug, { println("  callback: hide the cheat button") }, { println("  callback: show the cheat button") })
        var seen = ShadowLog.getLogs().size
        val lines = File(System.getProperty("input")).readLines().map { it.trim() }
        for (line in lines.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            val args = rest.split(' ').map { if (it == "\"\"") "" else it }
            when (command) {
                "wait" -> Host.idle(rest.toLong())
                "permission" -> {
                    if (rest == "grant") Host.grantNotifications()
                    val result = if (rest == "grant") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                    activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(result))
                }
                "ShowNativeAd" -> NativeAdBridge.ShowNativeAd(
                    activity, args[0], args[1], args[2].toInt(), args[3].toInt(), args[4].toInt(), args[5].toInt(),
                )
                "HideAd" -> NativeAdBridge.HideAd(activity, args[0])
                "debug" -> (activity.fragmentManager.findFragmentByTag(DebugController.kFragmentTag) as BlankFragment?)
                    ?.showDebug(rest) ?: println("  the debug overlay is not shown")
                else -> if (selfCmd.checkSelfCmdTriggered(command, rest)) {
                    println("  debug commands: " + selfCmd.cmd.joinToString { "${it.key}=${it.data}" })
                } else {
                    println("  reply: \"" + Host.call(command, rest) + "\"")
                }
            }
            Host.idle()
            val logs = ShadowLog.getLogs()
            for (log in logs.drop(seen).filter { it.tag in setOf("UnityPlayer", "ee-x", "NativeBridge", "AlarmReceiver") }) {
                println("  ${log.tag}: ${log.msg}")
            }
            seen = logs.size
            println("  tray: " + Host.tray().joinToString {
                "[${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}]"
            })
            println("  alarms: " + Host.alarms().joinToString {
                "[at ${Instant.ofEpochMilli(it.triggerAtTime)} every ${it.interval / 1000} s]"
            })
            println("  ads: " + Host.ads(activity).joinToString {
                "[${it.findViewById<TextView>(1002).text} at ${it.left},${it.top} ${it.width}x${it.height}]"
            })
            println("  debug overlay: " + (if (debug.isDebugViewVisible()) "shown " else "hidden ") + Host.overlayRows(activity))
        }
    }
}
