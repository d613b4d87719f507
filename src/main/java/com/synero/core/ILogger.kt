/*
 * Logging interface handed to every plugin.
 */
package com.synero.core

interface ILogger {
    fun info(message: String)
    fun error(message: String)
    fun error(message: String, th: Throwable)
}
