package ru.ralsaza.svxremote.proto

/**
 * Кадр TCP-сообщения рефлектора:
 *   [u32 BE длина payload][payload], payload = [u16 BE тип][поля]
 */
class RcMessage(
    val type: Int,
    val fields: ByteArray = ByteArray(0),
) {
    /** Готовый TCP-кадр для отправки. */
    fun toFrame(): ByteArray {
        val payload = ByteArray(2 + fields.size)
        payload[0] = ((type ushr 8) and 0xFF).toByte()
        payload[1] = (type and 0xFF).toByte()
        System.arraycopy(fields, 0, payload, 2, fields.size)
        // The length counts the payload only: type 1 with no fields is sent as 00 00 00 02 00 01.
        val w = BinWriter().u32(payload.size.toLong()).bytes(payload)
        return w.toByteArray()
    }

    companion object {
        /** Разобрать payload одного кадра в RcMessage. */
        fun fromPayload(payload: ByteArray): RcMessage {
            val r = BinReader(payload)
            val type = r.u16()
            // The payload needs at least 2 bytes; u16 throws otherwise.
            return RcMessage(type, payload.copyOfRange(2, payload.size))
        }

        /**
         * Попытаться извлечь один полный кадр из начала [buffer].
         * Возвращает RcMessage или null, если данных ещё мало.
         */
        fun tryParseFrame(buffer: ByteArray): RcMessage? {
            val r = BinReader(buffer)
            if (r.remaining() < 4) return null
            // After a frame is parsed, the caller must remove 4 + len bytes from the buffer, since
            // only the message is returned.
            val len = r.u32().toInt()
            // Over 1 MiB it throws rather than returning null, because waiting for more data would
            // not help.
            require(len <= (1 shl 20)) { "Frame too large: $len" }
            if (r.remaining() < len) return null
            val payload = r.bytes(len)
            return fromPayload(payload)
        }
    }
}
