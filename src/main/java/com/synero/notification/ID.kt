/*
 * String keys under which the scheduler stores the notification and its id as intent extras.
 */
package com.synero.notification

/**
 * Constant id used internally
 */
internal object ID {
    const val K_NOTIFICATION = "ss-nn"
    const val K_NOTIFICATION_ID = "ss-nn-id"
    const val K_NOTIFICATION_EXTRA = "ss-nn-extra"
}
