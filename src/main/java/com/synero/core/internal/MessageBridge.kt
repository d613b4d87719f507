/*
 * IMessageBridge that keeps sync and async handlers by tag. Every handler starts on the main
 * thread; an async one runs as a coroutine there and its reply goes to the callback with the tag.
 */
package com.synero.core.internal

import com.synero.core.AsyncMessageHandler
import com.synero.core.ILogger
import com.synero.core.IMessageBridge
import com.synero.core.MessageHandler
import com.synero.core.Thread
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MessageBridge(
    private val _logger: ILogger,
    private val _callback: (tag: String, message: String) -> Unit,
) : IMessageBridge {
    companion object {
        private val kTag = MessageBridge::class.java.name
    }

    private val _handlers = ConcurrentHashMap<String, MessageHandler>()
    private val _asyncHandlers = ConcurrentHashMap<String, AsyncMessageHandler>()
    /**
     * Unconfined: the coroutine starts on the main thread and goes on where it is resumed.
     */
    private val _scope = CoroutineScope(Dispatchers.Unconfined)

    override fun registerHandler(tag: String, handler: MessageHandler) {
        _handlers[tag] = handler
    }

    override fun registerAsyncHandler(tag: String, handler: AsyncMessageHandler) {
        _asyncHandlers[tag] = handler
    }

    override fun deregisterHandler(tag: String) {
        _handlers.remove(tag)
        _asyncHandlers.remove(tag)
    }

    override fun call(tag: String, message: String): String {
        val handler = _handlers[tag]
        if (handler != null) {
            return Thread.runOnMainThread { handler(message) }
        }
        val asyncHandler = _asyncHandlers[tag]
        if (asyncHandler != null) {
            Thread.runOnMainThread {
                _scope.launch { _callback(tag, asyncHandler(message)) }
            }
            return ""
        }
        _logger.error("$kTag: call: $tag is not registered")
        return ""
    }
}
