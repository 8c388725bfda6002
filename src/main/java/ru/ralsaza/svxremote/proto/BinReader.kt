/*
 * Reads unsigned big-endian integers, raw byte runs and u16-length-prefixed UTF-8 strings from a
 * byte array, moving a cursor forward after each read. Every read checks remaining() first and
 * throws IllegalArgumentException through require when too few bytes are left, without moving the
 * cursor.
 */
package ru.ralsaza.svxremote.proto

/** Big-endian binary reader. */
class BinReader(private val data: ByteArray, private var pos: Int = 0) {
    fun remaining(): Int = data.size - pos

    fun u8(): Int {
        require(remaining() >= 1) { "BinReader: EOF (u8)" }
        return data[pos++].toInt() and 0xFF
    }

    fun u16(): Int {
        require(remaining() >= 2) { "BinReader: EOF (u16)" }
        val v = ((data[pos].toInt() and 0xFF) shl 8) or (data[pos + 1].toInt() and 0xFF)
        pos += 2
        return v
    }

    fun u32(): Long {
        require(remaining() >= 4) { "BinReader: EOF (u32)" }
        var v = 0L
        for (i in 0 until 4) {
            // Building the value in a Long keeps it unsigned, so the bytes FF FF FF FF give
            // 4294967295 rather than -1.
            v = (v shl 8) or (data[pos + i].toLong() and 0xFF)
        }
        pos += 4
        return v
    }

    fun bytes(n: Int): ByteArray {
        require(remaining() >= n) { "BinReader: EOF (bytes $n)" }
        val r = data.copyOfRange(pos, pos + n)
        pos += n
        return r
    }

    fun str(): String {
        val l = u16()
        return String(bytes(l), Charsets.UTF_8)
    }
}
