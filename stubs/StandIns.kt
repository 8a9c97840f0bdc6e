/*
 * Starts the stand-ins of the three outside services this app reaches: the account service, Ark's
 * chat completions and Doubao's streaming speech recogniser. One TLS server on this machine's
 * port 443 answers for all their host names (stubs/hosts points them at the loopback address,
 * stubs/standin.p12 holds the certificate the app's JVM trusts) and routes each request by its
 * Host header.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

object StandIns {
    private const val PASSWORD = "standin"
    private var server: MockWebServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/standin.p12").inputStream().use { keyStore.load(it, PASSWORD.toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, PASSWORD.toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    when ((request.getHeader("Host") ?: request.getHeader(":authority"))?.substringBefore(':')) {
                        "accounts.example" -> AccountStandIn.dispatch(request)
                        "ark.cn-beijing.volces.com" -> ArkStandIn.dispatch(request)
                        "openspeech.bytedance.com" -> SpeechStandIn.dispatch(request)
                        else -> MockResponse().setResponseCode(404)
                    }
            }
            start(InetAddress.getLoopbackAddress(), 443)
        }
    }
}
