/*
 * ILogger that writes to android.util.Log under one tag, dropping messages below the set level
 * (a Log priority such as Log.INFO; everything is written until a level is set).
 */
package com.synero.core

import android.util.Log

class Logger(private val _tag: String) : ILogger {
    private var _logLevel = Log.VERBOSE

    fun setLogLevel(level: Int) {
        _logLevel = level
    }

    override fun info(message: String) {
        if (_logLevel <= Log.INFO) {
            Log.i(_tag, message)
        }
    }

    override fun error(message: String) {
        if (_logLevel <= Log.ERROR) {
            Log.e(_tag, message)
        }
    }

    override fun error(message: String, th: Throwable) {
        if (_logLevel <= Log.ERROR) {
            Log.e(_tag, message, th)
        }
    }
}
