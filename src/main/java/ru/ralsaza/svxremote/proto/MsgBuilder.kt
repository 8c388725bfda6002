/*
 * Builds outgoing reflector messages. TCP messages are RcMessage objects whose fields are written
 * with BinWriter. The UDP helpers return raw datagrams that start with a u16 type, a u16 client id
 * and a u16 sequence number. Type codes and version defaults come from ReflectorProtocol.
 */
package ru.ralsaza.svxremote.proto

/** Собирает отправляемые сообщения SvxReflector. */
object MsgBuilder {

    // ---- TCP ----

    fun protoVer(major: Int = ReflectorProtocol.MAJOR, minor: Int = ReflectorProtocol.MINOR): RcMessage =
        RcMessage(ReflectorProtocol.MSG_PROTO_VER, BinWriter().u16(major).u16(minor).toByteArray())

    fun authResponse(callsign: String, key: String, challenge: ByteArray): RcMessage {
        // Signs the server's challenge with HMAC-SHA1, using the UTF-8 bytes of the key. The
        // response holds the callsign, then the u16 digest length (20 for SHA1), then the digest.
        val digest = HmacSha1.apply(key.toByteArray(Charsets.UTF_8), challenge)
        val w = BinWriter().str(callsign).u16(digest.size).bytes(digest)
        return RcMessage(ReflectorProtocol.MSG_AUTH_RESPONSE, w.toByteArray())
    }

    fun heartbeat(): RcMessage = RcMessage(ReflectorProtocol.MSG_HEARTBEAT)

    fun selectTg(tg: Long): RcMessage =
        RcMessage(ReflectorProtocol.MSG_SELECT_TG, BinWriter().u32(tg).toByteArray())

    fun tgMonitor(tgs: Collection<Long>): RcMessage {
        val w = BinWriter()
        // The count prefix is a u16 and each talk group is a u32, so two groups produce 2 + 4*2 =
        // 10 bytes of fields.
        w.u16(tgs.size)
        for (tg in tgs) w.u32(tg)
        return RcMessage(ReflectorProtocol.MSG_TG_MONITOR, w.toByteArray())
    }

    fun nodeInfo(swInfo: String, swVersion: String): RcMessage {
        val json = """{"swInfo":"$swInfo","swVer":"$swVersion"}"""
        return RcMessage(ReflectorProtocol.MSG_NODE_INFO, BinWriter().str(json).toByteArray())
    }

    // ---- UDP ----

    fun udpDatagram(type: Int, clientId: Int, seq: Int, payload: ByteArray = ByteArray(0)): ByteArray =
        BinWriter().u16(type).u16(clientId).u16(seq).bytes(payload).toByteArray()

    fun udpAudio(clientId: Int, seq: Int, audio: ByteArray): ByteArray {
        // Puts the audio's u16 length in front of it, which is the layout that MsgParser.udpAudio
        // reads back.
        val p = BinWriter().u16(audio.size).bytes(audio).toByteArray()
        return udpDatagram(ReflectorProtocol.MSG_UDP_AUDIO, clientId, seq, p)
    }

    fun udpHeartbeat(clientId: Int, seq: Int): ByteArray =
        udpDatagram(ReflectorProtocol.MSG_UDP_HEARTBEAT, clientId, seq)

    fun udpFlush(clientId: Int, seq: Int): ByteArray =
        udpDatagram(ReflectorProtocol.MSG_UDP_FLUSH_SAMPLES, clientId, seq)
}
