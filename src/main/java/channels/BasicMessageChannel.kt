package channels

import messaging.BinaryMessenger
import messaging.MessageCodec

/** A named channel on a messenger whose messages and replies pass through one codec. */
class BasicMessageChannel(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec
) {
    /** A null handler removes the channel's handler from the messenger. */
    fun setMessageHandler(handler: MessageHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            // Each incoming buffer is decoded before the handler sees it, and each reply value is
            // encoded with the same codec before it goes back.
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                it.onMessage(codec.decodeMessage(message)) { value -> reply.reply(codec.encodeMessage(value)) }
            }
        })
    }

    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: Reply)
    }

    fun interface Reply {
        fun reply(reply: Any?)
    }
}
