/*
 * Defines in-app debug commands and runs them when one is triggered. The debug-view entry's data
 * is the opposite of the current visibility, so triggering it flips the view. The hide-cheat entry
 * calls the hide callback. The show-on-start key is handled but never listed in cmd.
 */
package com.synero.com.synero.command

import com.synero.com.synero.debug.DebugController
import com.synero.command.CmdData

class SelfCmd(
    private val _debugCtrl: DebugController,
    private val _onHideFab: () -> Unit,
    private val _onShowFab: () -> Unit,
) {
    @Suppress("SpellCheckingInspection")
    companion object {
        private const val kToggleDebugView = "toggle_debug_view_98"
        private const val kToggleShowOnStart = "toggle_show_on_start_99"
        private const val kToggleHideCheatOnClose = "toggle_hide_cheat_on_close_100"

        private const val kTrue = "true"
        private const val kFalse = "false"
    }

    /**
     * Rebuilt on every read, so the debug toggle's data always matches visibility at that moment.
     */
    val cmd: List<CmdData>
        get() = listOf(
            CmdData(
                "Bật tắt nút Debug Analytics",
                kToggleDebugView,
                if (_debugCtrl.isDebugViewVisible()) kFalse else kTrue,
                "Misc",
                98
            ),
            CmdData(
                "Ẩn Cheat - Bấm Volume 4 lần để mở lên",
                kToggleHideCheatOnClose,
                kTrue,
                "Misc",
                100
            ),
        )

    /**
     * Returns true when one of the three keys here matched and was acted on, false for any other
     * key.
     */
    fun checkSelfCmdTriggered(cmd: String, data: String): Boolean {
        @Suppress("KotlinConstantConditions")
        when (cmd) {
            kToggleDebugView -> {
                // Any data other than exactly "true", including "false" or empty, hides the view.
                if (data == kTrue) {
                    _debugCtrl.showDebugView()
                } else {
                    _debugCtrl.hideDebugView()
                }
                return true
            }
            kToggleShowOnStart -> {
                _onShowFab()
                return true
            }
            kToggleHideCheatOnClose -> {
                _onHideFab()
                return true
            }
            else -> return false
        }
    }
}
