/*
 * Serializable record describing one scheduled message, with optional styling fields and timing in
 * seconds.
 */
package com.synero

import kotlinx.serialization.Serializable

/**
 * Only id and message are required when decoding, because omitted optional fields fall back to
 * null or zero seconds.
 */
@Serializable
data class DScheduleIn(
    val id: Int,
    val message: String,
    val title: String? = null,
    val extraData: String? = null,
    val titleColor: String? = null,
    val messageColor: String? = null,
    val backgroundIndex: Int? = null,
    val delaySeconds: Long = 0,
    val repeatSeconds: Long = 0,
)
