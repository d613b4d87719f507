/*
 * A plugin that also receives the activity's key presses.
 */
package com.synero.core

import android.view.KeyEvent

interface IInputListenerPlugin {
    fun onKeyDown(keyCode: Int, event: KeyEvent)
}
