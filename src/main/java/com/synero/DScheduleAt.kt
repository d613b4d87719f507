/*
 * Holds one kotlinx-serializable data record and has no logic of its own.
 */
package com.synero

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and message; absent fields become null, or zero for repeatDays.
 */
@Serializable
data class DScheduleAt(
    val id: Int,
    val message: String,
    val title: String? = null,
    val extraData: String? = null,
    val titleColor: String? = null,
    val messageColor: String? = null,
    val backgroundIndex: Int? = null,
    val atHour: Int? = null,
    val atMinute: Int? = null,
    val repeatDays: Int = 0,
)
