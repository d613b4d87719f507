/*
 * Clock time for a notification, repeating every repeatDays days from then on.
 */
package com.synero.notification

data class ScheduleAt(
    val hour: Int,
    val minute: Int,
    val repeatDays: Int,
)
