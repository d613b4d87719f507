/*
 * Routes calls from Unity to handlers registered by tag. A sync handler's reply is returned by
 * call; an async handler's reply is sent back to Unity under the same tag once it finishes.
 */
package com.synero.core

typealias MessageHandler = (message: String) -> String
typealias AsyncMessageHandler = suspend (message: String) -> String

interface IMessageBridge {
    fun registerHandler(tag: String, handler: MessageHandler)
    fun registerAsyncHandler(tag: String, handler: AsyncMessageHandler)
    fun deregisterHandler(tag: String)

    /**
     * Entry point for Unity: runs the handler of this tag on the main thread.
     */
    fun call(tag: String, message: String): String
}
