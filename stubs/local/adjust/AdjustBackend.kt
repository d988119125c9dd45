// Stand-in for Adjust's backend, an HTTPS server on 127.0.0.1: it logs each request and answers with
// the asking device's adid, made from its android_uuid, and an organic attribution.
package local.adjust

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object AdjustBackend {
    // Starts the server, trusted through the javax.net.ssl.trustStore properties; gives its base URL.
    @JvmStatic
    fun start(log: PrintStream): String {
        val keys = File(Files.createTempDirectory("adjust-backend").toFile(), "keys.p12").path
        val password = "adjust-backend"
        // Unlike Adjust's real servers, which show a certificate from a public authority, this
        // makes a self-signed key pair and points the JVM's trust store at it.
        ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", keys, "-storepass", password)
            .inheritIO().start().waitFor()
        System.setProperty("javax.net.ssl.trustStore", keys)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        val store = KeyStore.getInstance("PKCS12").apply { File(keys).inputStream().use { load(it, password.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(store, password.toCharArray())
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }

        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        // Every path gets the same answer, whereas Adjust's real backend answers each endpoint in
        // its own way.
        server.createContext("/") { exchange ->
            val params = URLDecoder.decode(exchange.requestURI.rawQuery ?: String(exchange.requestBody.readAllBytes()), "UTF-8")
            log.println("adjust-backend ${exchange.requestURI.path} $params ${exchange.requestHeaders.getFirst("Authorization")}")
            val adid = Regex("android_uuid=([^&]*)").find(params)?.groupValues?.get(1)?.replace("-", "") ?: ""
            val attribution = JSONObject().put("tracker_token", adid.take(6)).put("tracker_name", "Organic").put("network", "Organic")
            val answer = JSONObject().put("adid", adid).put("attribution", attribution).toString().toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.write(answer)
            exchange.close()
        }
        server.start()
        return "https://127.0.0.1:${server.address.port}"
    }
}
