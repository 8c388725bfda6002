/*
 * Decodes incoming reflector message bodies with BinReader: UDP audio payloads, and the TCP
 * server-info, talker and error fields. On truncated TCP fields BinReader throws, except in
 * errorMessage, which returns an empty string instead. udpAudio returns null on short input.
 */
package ru.ralsaza.svxremote.proto

/** Парсит сообщения SvxReflector. */
object MsgParser {

    data class ServerInfo(
        val clientId: Int,
        val nodes: List<String>,
        val codecs: List<String>,
    )

    /** UDP: разобрать тело аудио-дейтаграммы -> сырые аудиоданные. */
    fun udpAudio(data: ByteArray): ByteArray? {
        val r = BinReader(data)
        if (r.remaining() < 2) return null
        val len = r.u16()
        /**
         * Returns null instead of throwing when the declared length is more than the bytes left.
         * Trailing bytes after the audio are ignored.
         */
        if (r.remaining() < len) return null
        return r.bytes(len)
    }

    /** TCP: разобрать поля MSG_SERVER_INFO. */
    fun serverInfo(fields: ByteArray): ServerInfo {
        val r = BinReader(fields)
        r.u16() // пропускаемое поле
        val clientId = r.u16()
        val nn = r.u16()
        val nodes = ArrayList<String>(nn)
        repeat(nn) { nodes.add(r.str()) }
        val nc = r.u16()
        val codecs = ArrayList<String>(nc)
        repeat(nc) { codecs.add(r.str()) }
        return ServerInfo(clientId, nodes, codecs)
    }

    /** TCP: разобрать поля MSG_TALKER_START / MSG_TALKER_STOP. */
    fun talker(fields: ByteArray): TalkerInfo {
        val r = BinReader(fields)
        val tg = r.u32()
        // The callsign is optional: when only the 4-byte talk group is present, it is left empty.
        val cs = if (r.remaining() > 0) r.str() else ""
        return TalkerInfo(tg, cs)
    }

    /** TCP: разобрать поле MSG_ERROR (сообщение). */
    fun errorMessage(fields: ByteArray): String =
        try {
            BinReader(fields).str()
        } catch (_: Exception) {
            ""
        }
}
