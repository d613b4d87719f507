/*
 * The game's launcher activity: it builds the PluginManager and forwards its lifecycle, permission,
 * activity-result and key events to it.
 */
package com.synero.mine.build.block.craft.free.game

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.synero.core.internal.PluginManager

class GameActivity : Activity() {
    /**
     * Set in onCreate; every other callback expects it to exist already.
     */
    private lateinit var _pluginManager: PluginManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _pluginManager = PluginManager(this)
        _pluginManager.onActivityCreate()
    }

    override fun onStart() {
        super.onStart()
        _pluginManager.onActivityStart()
    }

    override fun onResume() {
        super.onResume()
        _pluginManager.onActivityResume()
    }

    /**
     * Pause, stop and destroy reach the plugins before the activity's own handling, the reverse of
     * the order in onCreate, onStart and onResume.
     */
    override fun onPause() {
        _pluginManager.onActivityPause()
        super.onPause()
    }

    override fun onStop() {
        _pluginManager.onActivityStop()
        super.onStop()
    }

    override fun onDestroy() {
        _pluginManager.onActivityDestroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Plugins see the result after the activity's own handling; the tests call this directly
        // to answer a pending permission request.
        _pluginManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The platform method is deprecated, so its override carries the same mark.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        _pluginManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Plugins see each key press but cannot consume it: the return value always comes from
        // super.
        _pluginManager.onKeyDown(keyCode, event)
        return super.onKeyDown(keyCode, event)
    }
}
