/*
 * A plugin that also receives the activity's permission and activity results.
 */
package com.synero.core

import android.content.Intent

interface IPermissionPlugin {
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
