/*
 * A plugin built by PluginManager.addPlugin; it receives the activity's lifecycle events, and
 * destroy when it is removed.
 */
package com.synero.core

import android.app.Activity

interface IPlugin {
    fun onCreate(activity: Activity)
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
    fun destroy()
}
