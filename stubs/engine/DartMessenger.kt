// Stand-in for the Flutter engine's messenger: it keeps each channel's handler and sends as the Dart side.
package engine

import java.nio.ByteBuffer
import messaging.BinaryMessenger

class DartMessenger : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands the message to the channel's handler; the callback gets null where no handler is set. */
    fun send(channel: String, message: ByteBuffer?, callback: (ByteBuffer?) -> Unit) {
        val handler = handlers[channel] ?: return callback(null)
        handler.onMessage(message, callback)
    }
}
