/*
 * Robolectric tests of PluginManager through the notification plug-in: adding and removing by
 * name, and how sync replies return from the call while async ones reach Unity as OnMessage lines
 * in the UnityPlayer log.
 */
package com.synero.core.internal

import android.Manifest
import android.content.pm.PackageManager
import com.synero.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PluginManagerTest {
    @Test
    fun pluginsAreAddedAndRemovedByNameOnce() {
        Host.launch()
        val manager = PluginManager.instance
        // Host.launch has already added Notification, so adding it again throws; removing it twice
        // throws on the second.
        assertThrows(IllegalStateException::class.java) { manager.addPlugin("Notification") }
        manager.removePlugin("Notification")
        assertThrows(IllegalStateException::class.java) { manager.removePlugin("Notification") }
        // Removing the plugin took its handlers off the bridge: the call is logged, not thrown.
        assertEquals("", Host.call("NotificationBridgeCanShow", ""))
        assertTrue(Host.logs().last().endsWith("NotificationBridgeCanShow is not registered"))
    }

    @Test
    fun syncRepliesReturnAndAsyncRepliesReachUnity() {
        Host.launch()
        // Sync handler: the reply comes back from the call and nothing is sent to Unity.
        assertEquals("false", Host.call("NotificationBridgeCanShow", ""))
        assertEquals(listOf<String>(), Host.unityMessages())
        // Async handler: the call returns empty and the reply arrives through UnitySendMessage.
        assertEquals("", Host.call("NotificationBridgeCancelNotification", "[1]"))
        assertEquals(
            listOf("""PluginManager.OnMessage: {"tag":"NotificationBridgeCancelNotification","message":""}"""),
            Host.unityMessages(),
        )
    }

    @Test
    fun permissionResultOfTheActivityAnswersAPendingRequest() {
        val activity = Host.launch().get()
        Host.call("NotificationBridgeAskPermission", "")
        // The ask stays pending until the activity's permission result, which sends true to Unity.
        assertEquals(listOf<String>(), Host.unityMessages())
        Host.grantNotifications()
        activity.onRequestPermissionsResult(
            100,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        assertEquals(
            listOf("""PluginManager.OnMessage: {"tag":"NotificationBridgeAskPermission","message":"true"}"""),
            Host.unityMessages(),
        )
        // Afterwards CanShow replies true.
        assertEquals("true", Host.call("NotificationBridgeCanShow", ""))
    }
}
