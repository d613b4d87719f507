/*
 * Conversions of values into the strings that the bridge replies with.
 */
package com.synero.core

object Utils {
    fun toString(value: Boolean): String = if (value) "true" else "false"
}
