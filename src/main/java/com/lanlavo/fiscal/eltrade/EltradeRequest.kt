/*
 * Builds device commands from a command code and a payload, encoded from a string in windows-1251
 * or collected byte by byte through a builder lambda.
 */
package com.lanlavo.fiscal.eltrade

import java.nio.charset.Charset

/** Команда към устройството: код и данни (windows-1251). */
class EltradeRequest(
    val command: Int,
    val data: ByteArray,
) {
    companion object {
        private val charset: Charset = Charset.forName("windows-1251")

        fun of(command: Int, data: String = ""): EltradeRequest = EltradeRequest(command, data.toByteArray(charset))

        fun ofBytes(command: Int, build: MutableList<Byte>.() -> Unit): EltradeRequest =
            EltradeRequest(command, ArrayList<Byte>().apply(build).toByteArray())
    }
}
