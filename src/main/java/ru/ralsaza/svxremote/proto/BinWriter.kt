/*
 * Collects big-endian integers, raw bytes and u16-length-prefixed UTF-8 strings in an in-memory
 * buffer. Each method returns the writer so calls can be chained, and toByteArray copies out
 * everything written so far.
 */
package ru.ralsaza.svxremote.proto

import java.io.ByteArrayOutputStream

/** Big-endian binary writer. */
class BinWriter {
    private val out = ByteArrayOutputStream()

    fun u8(v: Int): BinWriter { out.write(v and 0xFF); return this }

    fun u16(v: Int): BinWriter {
        out.write((v ushr 8) and 0xFF)
        out.write(v and 0xFF)
        return this
    }

    fun u32(v: Long): BinWriter {
        for (i in 3 downTo 0) out.write(((v ushr (i * 8)) and 0xFF).toInt())
        return this
    }

    fun bytes(b: ByteArray): BinWriter { out.write(b, 0, b.size); return this }

    fun str(s: String): BinWriter {
        val b = s.toByteArray(Charsets.UTF_8)
        // The length has to fit the u16 prefix, so any string longer than 65535 UTF-8 bytes is
        // rejected before anything is written.
        require(b.size <= 0xFFFF) { "String too long" }
        u16(b.size)
        out.write(b, 0, b.size)
        return this
    }

    fun toByteArray(): ByteArray = out.toByteArray()
}
