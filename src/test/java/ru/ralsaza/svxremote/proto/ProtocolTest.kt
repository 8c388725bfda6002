/*
 * Plain JVM tests, with no Robolectric: message frames, builders, parsers and BinReader are
 * compared with hex strings written field by field.
 */
package ru.ralsaza.svxremote.proto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Frames, builders and parsers, checked against bytes worked out by hand from the field layout. */
class ProtocolTest {
    /**
     * Spaces only separate fields; every two hex digits make one byte.
     */
    private fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test fun frameRoundTripSplitAcrossBuffersAndSizeLimit() {
        val frame = RcMessage(104, hex("00000009 0003 414243")).toFrame()
        // The 4-byte length 0x0b = 11 counts the 2-byte type (0x68 = 104) plus the 9-byte payload.
        assertArrayEquals(hex("0000000b 0068 00000009 0003 414243"), frame)
        // The first part alone is not a frame yet; with the rest it is.
        assertNull(RcMessage.tryParseFrame(frame.copyOfRange(0, 7)))
        val msg = RcMessage.tryParseFrame(frame.copyOfRange(0, 7) + frame.copyOfRange(7, frame.size))!!
        assertEquals(104, msg.type)
        assertEquals(TalkerInfo(9, "ABC"), MsgParser.talker(msg.fields))
        assertArrayEquals(hex("00000002 0001"), MsgBuilder.heartbeat().toFrame())
        // A declared length this large is rejected with an exception rather than treated as an
        // incomplete frame.
        assertThrows(IllegalArgumentException::class.java) { RcMessage.tryParseFrame(hex("00100001 0001")) }
    }

    @Test fun builtFramesByteForByte() {
        assertArrayEquals(hex("00000006 0005 0002 0000"), MsgBuilder.protoVer().toFrame())
        // RFC 2202 test case 2: HMAC-SHA1("Jefe", "what do ya want for nothing?").
        val digest = "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79"
        assertArrayEquals(hex(digest), HmacSha1.apply("Jefe".toByteArray(), "what do ya want for nothing?".toByteArray()))
        assertArrayEquals(hex("00000020 000b 0006 4e3043414c4c 0014 $digest"),
            MsgBuilder.authResponse("N0CALL", "Jefe", "what do ya want for nothing?".toByteArray()).toFrame())
        assertArrayEquals(hex("00000006 006a 00000009"), MsgBuilder.selectTg(9).toFrame())
        assertArrayEquals(hex("0000000c 006b 0002 00000009 ffffffff"), MsgBuilder.tgMonitor(listOf(9L, 0xFFFFFFFFL)).toFrame())
        // UDP datagrams have no 4-byte length prefix, unlike the TCP frames above.
        assertArrayEquals(hex("0065 1234 ffff 0003 010203"), MsgBuilder.udpAudio(0x1234, 0xFFFF, hex("010203")))
        assertArrayEquals(hex("0066 0007 0001"), MsgBuilder.udpFlush(7, 1))
    }

    @Test fun parsersIncludingShortInput() {
        val info = MsgParser.serverInfo(hex("0000 002a 0002 0002 4131 0002 4232 0001 0004 4f505553"))
        assertEquals(MsgParser.ServerInfo(42, listOf("A1", "B2"), listOf("OPUS")), info)
        // A server info message that ends early throws rather than returning partial fields.
        assertThrows(IllegalArgumentException::class.java) { MsgParser.serverInfo(hex("0000 002a 0001")) }
        assertEquals(TalkerInfo(0xFFFFFFFFL, ""), MsgParser.talker(hex("ffffffff")))
        assertEquals("Access denied", MsgParser.errorMessage(hex("000d") + "Access denied".toByteArray()))
        // When the declared text length runs past the data, the result is an empty string.
        assertEquals("", MsgParser.errorMessage(hex("0010 41")))
        assertArrayEquals(hex("0102"), MsgParser.udpAudio(hex("0002 0102 ff")))
        assertNull(MsgParser.udpAudio(hex("00")))
        // A declared length longer than the bytes present gives null, like a missing length.
        assertNull(MsgParser.udpAudio(hex("0005 0102")))
    }

    @Test fun readerEofKeepsPositionAndU32StaysUnsigned() {
        val r = BinReader(hex("80000000 ab"))
        // The top bit set still gives a positive Long.
        assertEquals(0x80000000L, r.u32())
        assertThrows(IllegalArgumentException::class.java) { r.u16() }
        // The failed u16 consumed nothing, so the single byte is still there for u8.
        assertEquals(1, r.remaining())
        assertEquals(0xAB, r.u8())
    }
}
