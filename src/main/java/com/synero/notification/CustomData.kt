/*
 * Serializable payload for the custom-layout notification, holding its id, title and content.
 */
package com.synero.notification

import kotlinx.serialization.Serializable

@Serializable
data class CustomData(val notificationId: Int, val title: String, val content: String)
