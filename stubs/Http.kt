// Stand-in helpers: how a stub endpoint reads a request and writes an answer, and the media (WAV audio,
// PNG covers) that the stand-in hosts serve. Not a real service.
package com.velriro.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

/** One request as the app sent it: [url] is the URL it asked for, whatever host that names. */
class Req(val url: HttpUrl, private val recorded: RecordedRequest, val standIn: StandIn) {
    val method: String = recorded.method ?: "GET"
    val body: String = recorded.body.readUtf8()
    val host: String get() = url.host
    val path: String get() = url.encodedPath

    fun header(name: String): String? = recorded.getHeader(name)

    /** Query parameters and url-encoded form fields together. */
    val params: Map<String, String> by lazy {
        val form = if (header("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) {
            body.split('&').filter { '=' in it }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
        } else emptyMap()
        url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() } + form
    }

    fun param(name: String): String? = params[name]

    /** The body as a JSON object, or null when it is not one. */
    val json: JsonObject? by lazy { runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() }

    /** The Cookie header's pairs. */
    val cookies: Map<String, String> by lazy { cookieMap(header("Cookie").orEmpty()) }
}

fun cookieMap(cookie: String): Map<String, String> = cookie.split(';').map { it.trim() }
    .filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

private val gson = Gson()

/** [body] as JSON: a String is sent as it is, anything else through Gson. */
fun json(body: Any, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(body as? String ?: gson.toJson(body))

fun text(body: String, type: String = "text/plain; charset=utf-8"): MockResponse =
    MockResponse().setHeader("Content-Type", type).setBody(body)

/** Audio and cover images, on whatever host the catalogue's URLs name: by the path's extension. */
object Media : Service {
    /** 4 s of a 440 Hz tone, 8 kHz mono 16-bit PCM: long enough for ExoPlayer's 2.5 s start buffer. */
    val wav: ByteArray by lazy {
        val rate = 8000
        val samples = rate * 4
        val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { b.putShort((sin(2 * PI * 440 * it / rate) * 0.3 * Short.MAX_VALUE).toInt().toShort()) }
        b.array()
    }

    override fun answer(req: Req): MockResponse? = when {
        req.path.endsWith(".wav") -> audio(req.header("Range"))
        req.path.endsWith(".jpg") || req.path.endsWith(".png") -> MockResponse()
            .setHeader("Content-Type", "image/png").setBody(Buffer().write(png(req.path.hashCode())))
        else -> null
    }

    private fun audio(range: String?): MockResponse {
        val from = range?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toInt() } ?: 0
        val r = MockResponse().setHeader("Content-Type", "audio/wav").setHeader("Accept-Ranges", "bytes")
            .setBody(Buffer().write(wav, from, wav.size - from))
        return if (range == null) r else r.setResponseCode(206).setHeader("Content-Range", "bytes $from-${wav.size - 1}/${wav.size}")
    }

    /** A 64x64 cover in one solid colour taken from [seed]. */
    fun png(seed: Int): ByteArray {
        val rgb = byteArrayOf((seed shr 16).toByte(), (seed shr 8).toByte(), seed.toByte())
        val raw = ByteArrayOutputStream()
        repeat(64) { raw.write(0); repeat(64) { raw.write(rgb) } }
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            val td = type.toByteArray() + data
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(td)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
        }
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk("IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { d -> DeflaterOutputStream(d).use { it.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
