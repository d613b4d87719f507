/*
 * Serializable callback payload whose fields serialize under the names "id" and "data", with the
 * extra data allowed to be null.
 */
package com.synero.notification

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationCallbackData(
    @SerialName(value = "id") val notificationId: Int,
    @SerialName(value = "data") val extraData: String?,
)
