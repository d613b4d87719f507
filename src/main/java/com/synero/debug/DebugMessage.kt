/*
 * One line of the debug overlay and how long it stays listed, in milliseconds.
 */
package com.synero.debug

data class DebugMessage(val text: String, val durationMs: Long)
