package com.velriro.source.kuwo

import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream

/**
 * Kuwo lyrics are XORed with a repeating key and then gzip-compressed.
 * If decompression fails, the XORed bytes are decoded as they are; GB18030 is tried
 * first, then GBK, then UTF-8.
 */
object KuwoLyricCipher {
    private val KEY = "yeelion".toByteArray(Charsets.US_ASCII)

    fun decrypt(bytes: ByteArray): String {
        // Empty input returns "" before any XOR or gzip work.
        if (bytes.isEmpty()) return ""
        // The key repeats every KEY.size (7) bytes, so byte 7 is XORed with KEY[0] again.
        val xored = bytes.mapIndexed { index, value ->
            (value.toInt() xor KEY[index % KEY.size].toInt()).toByte()
        }.toByteArray()
        // Any gzip failure, such as a missing header or a truncated stream, keeps the whole XORed
        // buffer and discards partial output.
        val data = runCatching {
            GZIPInputStream(ByteArrayInputStream(xored)).use { it.readBytes() }
        }.getOrElse { xored }
        // String(bytes, charset) replaces malformed input rather than throwing, so the fallbacks
        // run only if a charset is unavailable.
        return try {
            String(data, Charset.forName("GB18030"))
        } catch (_: Exception) {
            try {
                String(data, Charset.forName("GBK"))
            } catch (_: Exception) {
                String(data, Charsets.UTF_8)
            }
        }
    }
}
