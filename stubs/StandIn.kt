// Stand-in for every remote host the app calls (music services, their stream, image and sign-in hosts,
// and the NetEase API server): not the real services. Its answers are computed from catalogue.json.
package com.velriro.stubs

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.Provider
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedKeyManager

/**
 * The stand-in: an HTTP proxy (plain http), an HTTPS CONNECT proxy that ends TLS with a certificate made for
 * the requested host name (SNI) and signed by a CA made at start, and the NetEase API server on loopback.
 * It is installed through the JVM's own settings (proxy properties and trust store), so the app's clients
 * reach it with their code unchanged. The API server is the app's server-address setting: point it at
 * [apiBaseUrl].
 */
class StandIn private constructor(
    private val servers: List<MockWebServer>,
    val apiBaseUrl: String,
    /** Points the JVM's trust and proxy settings at this stand-in. */
    private val pointJvmHere: () -> Unit,
) {
    /** Every request the stand-in answered, as "METHOD url". */
    val seen = CopyOnWriteArrayList<String>()

    /** What the services remember between requests (posted comments, likes, logins ...). */
    val state = ConcurrentHashMap<String, Any>()

    fun stop() = servers.forEach { it.shutdown() }

    companion object {
        @Volatile private var installed: StandIn? = null

        /**
         * Idempotent per class loader (one per Robolectric sandbox); must run before the app builds its clients.
         * Each call points the JVM's settings at this sandbox's stand-in again: they are process-wide, and a test
         * of another sandbox may have pointed them at its own stand-in since.
         */
        @JvmStatic
        fun install(): StandIn = synchronized(this) { (installed ?: start().also { installed = it }).also { it.pointJvmHere() } }

        /**
         * Robolectric puts Conscrypt first among the security providers, after which the JDK's own TLS cannot
         * start in this JVM: the stand-in's TLS runs on its own Conscrypt instance.
         */
        private val tls: Provider by lazy { org.conscrypt.Conscrypt.newProvider() }

        private fun start(): StandIn {
            val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("VelriRo stand-in CA").build()
            val serverCtx = SSLContext.getInstance("TLS", tls).apply { init(arrayOf(MintingKeyManager(ca)), null, null) }
            lateinit var standIn: StandIn
            val loopback = InetAddress.getByName("127.0.0.1")
            val tunnel = MockWebServer().apply {
                dispatcher = StandInDispatcher(tunnel = true) { standIn }
                useHttps(serverCtx.socketFactory, tunnelProxy = true)
                start(loopback, 0)
            }
            val plain = MockWebServer().apply {
                dispatcher = StandInDispatcher(tunnel = false) { standIn }
                start(loopback, 0)
            }
            val api = MockWebServer().apply {
                dispatcher = StandInDispatcher(tunnel = false, apiServer = true) { standIn }
                start(loopback, 0)
            }

            val ks = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            ks.setCertificateEntry("velriro-standin-ca", ca.certificate)
            val file = File.createTempFile("standin-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { ks.store(it, "standin".toCharArray()) }
            val tmf = TrustManagerFactory.getInstance("PKIX", tls).apply { init(ks) }
            val clientCtx = SSLContext.getInstance("TLS", tls).apply { init(null, tmf.trustManagers, null) }
            val pointJvmHere: () -> Unit = {
                // read by every TrustManagerFactory.init(null as KeyStore?), i.e. by each OkHttp client built from now on
                System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                System.setProperty("javax.net.ssl.trustStorePassword", "standin")
                // HttpsURLConnection (Media3's data source) caches its socket factory on first use: set it outright
                SSLContext.setDefault(clientCtx)
                HttpsURLConnection.setDefaultSSLSocketFactory(clientCtx.socketFactory)

                // read on every request by the JDK's proxy selector, which OkHttp and HttpURLConnection both use
                System.setProperty("http.proxyHost", "127.0.0.1")
                System.setProperty("http.proxyPort", plain.port.toString())
                System.setProperty("https.proxyHost", "127.0.0.1")
                System.setProperty("https.proxyPort", tunnel.port.toString())
                System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]")
            }

            standIn = StandIn(listOf(tunnel, plain, api), "http://127.0.0.1:${api.port}", pointJvmHere)
            return standIn
        }
    }
}

/** Makes the server certificate for the SNI host name the client asked for: any host works. */
private class MintingKeyManager(private val ca: HeldCertificate) : X509ExtendedKeyManager() {
    private val minted = ConcurrentHashMap<String, HeldCertificate>()
    private fun held(host: String) = minted.computeIfAbsent(host) {
        HeldCertificate.Builder().signedBy(ca).commonName(host).addSubjectAlternativeName(host).build()
    }

    private fun sni(session: SSLSession?): String = try {
        ((session as? ExtendedSSLSession)?.requestedServerNames?.firstOrNull() as? SNIHostName)?.asciiName
    } catch (e: UnsupportedOperationException) {
        // Conscrypt under Robolectric takes its "Java 7" path, whose session lacks getRequestedServerNames()
        session?.javaClass?.getMethod("getRequestedServerName")?.apply { isAccessible = true }?.invoke(session) as String?
    } ?: "localhost"

    // the minted keys are EC: Conscrypt asks for "RSA" first
    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? =
        if (keyType == "EC") sni((socket as? SSLSocket)?.handshakeSession) else null
    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?): String? =
        if (keyType == "EC") sni(engine?.handshakeSession) else null
    override fun getCertificateChain(alias: String): Array<X509Certificate> = arrayOf(held(alias).certificate, ca.certificate)
    override fun getPrivateKey(alias: String): PrivateKey = held(alias).keyPair.private
    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
}

private class StandInDispatcher(
    private val tunnel: Boolean,
    private val apiServer: Boolean = false,
    private val owner: () -> StandIn,
) : Dispatcher() {
    // MockWebServer's tunnel mode starts TLS when the *peeked* policy says so
    override fun peek(): MockResponse =
        if (tunnel) MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) else super.peek()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse().setResponseCode(200).removeHeader("Content-Length")
        val req = Req(originalUrl(request), request, owner())
        req.standIn.seen += "${req.method} ${req.url}"
        return runCatching { if (apiServer) NeteaseApiServer.answer(req) else Routes.answer(req) }
            .getOrElse { MockResponse().setResponseCode(500).setBody("stand-in error: $it") }
            ?: MockResponse().setResponseCode(404).setBody("no stand-in route for ${req.url}")
    }

    /** The URL the app asked for (RecordedRequest.requestUrl names the proxy itself). */
    private fun originalUrl(r: RecordedRequest): HttpUrl {
        val target = r.requestLine.split(' ')[1]
        if (target.startsWith("http://") || target.startsWith("https://")) return target.toHttpUrl()
        val host = r.getHeader("Host") ?: r.getHeader(":authority") ?: "127.0.0.1"
        return "${if (r.handshake != null) "https" else "http"}://$host${r.path}".toHttpUrl()
    }
}
