package ru.ralsaza.svxremote.proto

/** Кто сейчас на связи (из SvxReflector TalkerStart/Stop). */
data class TalkerInfo(val tg: Long, val callsign: String)
