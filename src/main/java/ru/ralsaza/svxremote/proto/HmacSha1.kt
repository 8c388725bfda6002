/*
 * Computes HMAC-SHA1 of data under the given key with the JCA Mac API, creating a new Mac on each
 * call.
 */
package ru.ralsaza.svxremote.proto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacSha1 {
    fun apply(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key, "HmacSHA1"))
        return mac.doFinal(data)
    }
}
