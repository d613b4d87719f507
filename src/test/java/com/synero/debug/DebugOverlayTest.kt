/*
 * Robolectric tests of the debug overlay on an activity from Host.launch(). The first test drives
 * SelfCmd's command table through checkSelfCmdTriggered and records which of its two callbacks
 * fire. The second test adds overlay rows with different durations, then steps Host.idle to watch
 * them leave.
 */
package com.synero.debug

import com.synero.Host
import com.synero.com.synero.command.SelfCmd
import com.synero.com.synero.debug.DebugController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class DebugOverlayTest {
    @Test
    fun selfCmdTogglesTheOverlayAndCallsItsCallbacks() {
        val activity = Host.launch().get()
        val calls = mutableListOf<String>()
        val selfCmd = SelfCmd(DebugController(activity), { calls.add("hide") }, { calls.add("show") })
        assertEquals(listOf("toggle_debug_view_98" to "true", "toggle_hide_cheat_on_close_100" to "true"),
            selfCmd.cmd.map { it.key to it.data })
        // Triggering a toggle flips its stored data: sending "true" leaves cmd[0] at "false", and
        // sending "false" sets it back to "true".
        assertTrue(selfCmd.checkSelfCmdTriggered("toggle_debug_view_98", "true"))
        assertEquals("false", selfCmd.cmd[0].data)
        assertTrue(selfCmd.checkSelfCmdTriggered("toggle_debug_view_98", "false"))
        assertEquals("true", selfCmd.cmd[0].data)
        assertTrue(selfCmd.checkSelfCmdTriggered("toggle_hide_cheat_on_close_100", "true"))
        // toggle_show_on_start_99 is not in the cmd list, yet it is still reported as triggered.
        assertTrue(selfCmd.checkSelfCmdTriggered("toggle_show_on_start_99", "true"))
        assertFalse(selfCmd.checkSelfCmdTriggered("unknown", "true"))
        // The two debug-view toggles add nothing to calls, so exactly two entries arrive, hide
        // before show.
        assertEquals(listOf("hide", "show"), calls)
    }

    @Test
    fun theOverlayListsEachLineForItsDuration() {
        val activity = Host.launch().get()
        DebugController(activity).showDebugView()
        val fragment = activity.fragmentManager.findFragmentByTag(DebugController.kFragmentTag) as BlankFragment
        fragment.showDebug("first")
        fragment.showDebug("second", 1000L)
        Host.idle()
        assertEquals(listOf("first", "second"), Host.overlayRows(activity))
        // "second", given 1000L, is gone after one idle step, while "first", with the default
        // duration, outlasts it and is gone after four more.
        Host.idle(1)
        assertEquals(listOf("first"), Host.overlayRows(activity))
        Host.idle(4)
        assertEquals(listOf<String>(), Host.overlayRows(activity))
    }
}
