/*
 * Sends a bridge message to the Unity side as {"tag": ..., "message": ...} to the
 * OnMessage method of the game object PluginManager.
 */
package com.synero.core.internal

import com.unity3d.player.UnityPlayer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object UnityMessageBridge {
    private const val kGameObject = "PluginManager"
    private const val kMethod = "OnMessage"

    fun callCpp(tag: String, message: String) {
        UnityPlayer.UnitySendMessage(
            kGameObject,
            kMethod,
            Json.encodeToString(mapOf("tag" to tag, "message" to message)),
        )
    }
}
