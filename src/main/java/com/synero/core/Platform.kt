/*
 * Hook for bridge handlers of the platform itself. This library has none, so registering and
 * deregistering leave the bridge as it is.
 */
package com.synero.core

import android.app.Activity

@Suppress("UNUSED_PARAMETER")
object Platform {
    fun registerHandlers(bridge: IMessageBridge, activity: Activity) {
    }

    fun deregisterHandlers(bridge: IMessageBridge) {
    }
}
