/*
 * Serializable record pairing a notification id with its title and content text.
 */
package com.synero.notification

import kotlinx.serialization.Serializable

@Serializable
data class DefaultData(
    val notificationId: Int,
    val title: String,
    val content: String,
)
