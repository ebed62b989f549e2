package messaging

import java.nio.ByteBuffer

/** The engine's side of the channels; the caller owns it. */
interface BinaryMessenger {
    /** A null handler removes the channel's handler. */
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryMessageHandler {
        // Both buffers may be null. StandardMessageCodec encodes a null message as a null buffer
        // and decodes a null buffer back to null.
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }

    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }
}

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}
