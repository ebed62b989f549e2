/*
 * Turns values into bytes and back for the channels, and declares the codec provider and the error
 * type that is replied to Dart. Encoding walks the value recursively in writeValue, writing a type
 * byte and then the payload. Decoding sets little-endian order, reads the first type byte, and
 * lets readValueOfType recurse the same way. Strings, byte arrays, lists and maps record their
 * size through the writeSize and readSize pair, so both sides must agree on its markers.
 * Subclasses add types by handling them first and deferring to super, as InstanceCodec in
 * ChannelsTest does.
 */
package webviewapi

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import messaging.MessageCodec

/**
 * The standard binary encoding that the Dart side reads: a type byte, then the value, little-endian.
 * A provider's codec extends writeValue and readValueOfType with types of its own.
 */
open class StandardMessageCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        // A null message produces no buffer at all, not a type-0 byte, and decodeMessage turns a
        // null buffer back into null.
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        // A ByteBuffer starts big-endian, so the order is set before any multi-byte read.
        message.order(ByteOrder.LITTLE_ENDIAN)
        return readValueOfType(message.get(), message)
    }

    open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(0)
            true -> stream.write(1)
            false -> stream.write(2)
            is Int -> {
                stream.write(3)
                // An Int takes 4 bytes; it is widened to Long only to share writeLittleEndian,
                // which writes just the low byteCount bytes.
                writeLittleEndian(stream, value.toLong(), 4)
            }
            is Long -> {
                stream.write(4)
                writeLittleEndian(stream, value, 8)
            }
            is Double -> {
                stream.write(6)
                // Doubles are aligned to 8 bytes from the message start.
                while (stream.size() % 8 != 0) stream.write(0)
                // toRawBits keeps the exact bit pattern, so the double reads back identical.
                writeLittleEndian(stream, value.toRawBits(), 8)
            }
            is String -> {
                stream.write(7)
                // The length written is the UTF-8 byte count, not the character count: "é" is one
                // character but two bytes.
                writeBytes(stream, value.toByteArray(Charsets.UTF_8))
            }
            is ByteArray -> {
                stream.write(8)
                writeBytes(stream, value)
            }
            is List<*> -> {
                stream.write(12)
                writeSize(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(13)
                writeSize(stream, value.size)
                value.forEach { (key, entry) ->
                    writeValue(stream, key)
                    writeValue(stream, entry)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        6 -> {
            // Rounds the position up to a multiple of 8 to match the writer's padding: position 6
            // becomes (6 + 7) / 8 * 8 = 8, and 8 stays 8. Positions count from index 0, so the
            // message must start there.
            buffer.position((buffer.position() + 7) / 8 * 8)
            buffer.double
        }
        7 -> String(readBytes(buffer), Charsets.UTF_8)
        8 -> readBytes(buffer)
        // List evaluates the lambda for indexes in order, so elements are read in the order they
        // were written.
        12 -> List(readSize(buffer)) { readValueOfType(buffer.get(), buffer) }
        // Each entry reads its key before its value; a repeated key keeps the last value.
        13 -> HashMap<Any?, Any?>().also { map ->
            repeat(readSize(buffer)) { map[readValueOfType(buffer.get(), buffer)] = readValueOfType(buffer.get(), buffer) }
        }
        else -> throw IllegalArgumentException("Message corrupted: unknown type $type")
    }

    private fun writeLittleEndian(stream: ByteArrayOutputStream, value: Long, byteCount: Int) {
        // stream.write keeps only the low 8 bits of its int, so byte i is the value shifted right
        // by 8 * i; 300 over 2 bytes gives 44, then 1.
        for (i in 0 until byteCount) stream.write((value shr (8 * i)).toInt())
    }

    // A size below 254 takes one byte; larger ones are marked 254 (two bytes follow) or 255 (four).
    private fun writeSize(stream: ByteArrayOutputStream, size: Int) {
        when {
            // For example, 300 is written as 254, 44, 1, and 70000 as 255, 112, 17, 1, 0.
            size < 254 -> stream.write(size)
            size <= 0xffff -> {
                stream.write(254)
                writeLittleEndian(stream, size.toLong(), 2)
            }
            else -> {
                stream.write(255)
                writeLittleEndian(stream, size.toLong(), 4)
            }
        }
    }

    /**
     * get() gives a signed byte, so masking with 0xff turns -2 back into 254 and -1 into 255.
     */
    private fun readSize(buffer: ByteBuffer): Int = when (val first = buffer.get().toInt() and 0xff) {
        // Masked so that lengths from 32768 to 65535 do not come out negative.
        254 -> buffer.short.toInt() and 0xffff
        255 -> buffer.int
        else -> first
    }

    private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) {
        writeSize(stream, bytes.size)
        stream.write(bytes)
    }

    /**
     * Reads the length first, then fills an array of exactly that size from the buffer.
     */
    private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(readSize(buffer)).also { buffer.get(it) }
}

/** Handed in by the caller: its codec turns the caller's objects into identifiers and back. */
interface AndroidMessageCodecProvider {
    fun createCodec(): MessageCodec?
}

/** An error with the code, message and details that the Dart side receives. */
class FlutterErrorException(val code: String, override val message: String?, val details: Any?) : RuntimeException(message)
