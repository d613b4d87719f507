/*
 * Relative delay and optional repeat interval for scheduling a notification, both in seconds.
 */
package com.synero.notification

data class ScheduleIn(
    /// The time between now and the notification in seconds
    val delaySeconds: Long,
    /// (Only if >0) The time of when to notification repeats in seconds
    val repeatSeconds: Long
)
