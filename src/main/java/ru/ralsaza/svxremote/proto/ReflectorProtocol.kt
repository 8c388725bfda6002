/*
 * Holds the numeric constants used by MsgBuilder and MsgParser: the default TCP port, protocol
 * version 2.0 sent by protoVer, the auth challenge length and the message type codes.
 */
package ru.ralsaza.svxremote.proto

/** Константы протокола. */
object ReflectorProtocol {
    const val TCP_DEFAULT_PORT = 5300
    const val MAJOR = 2
    const val MINOR = 0
    const val AUTH_CHALLENGE_LENGTH = 20

    // TCP-сообщения
    const val MSG_HEARTBEAT = 1
    const val MSG_PROTO_VER = 5
    const val MSG_PROTO_VER_DOWNGRADE = 6
    const val MSG_AUTH_CHALLENGE = 10
    const val MSG_AUTH_RESPONSE = 11
    const val MSG_AUTH_OK = 12
    const val MSG_ERROR = 13
    const val MSG_SERVER_INFO = 100
    const val MSG_NODE_LIST = 101
    const val MSG_NODE_JOINED = 102
    const val MSG_NODE_LEFT = 103
    const val MSG_TALKER_START = 104
    const val MSG_TALKER_STOP = 105
    const val MSG_SELECT_TG = 106
    const val MSG_TG_MONITOR = 107
    const val MSG_REQUEST_QSY = 109
    const val MSG_STATE_EVENT = 110
    const val MSG_NODE_INFO = 111

    // UDP-сообщения
    const val MSG_UDP_HEARTBEAT = 1
    /**
     * UDP types are numbered separately from TCP types. This value, 101, is also MSG_NODE_LIST,
     * and both heartbeats use 1, so the transport decides which meaning applies.
     */
    const val MSG_UDP_AUDIO = 101
    const val MSG_UDP_FLUSH_SAMPLES = 102
    const val MSG_UDP_ALL_SAMPLES_FLUSHED = 103
}
