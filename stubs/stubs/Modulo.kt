// Stand-in for Modulo, the admin server that commands the tablets: HTTPS on loopback with a
// certificate made at start for "localhost", trusted by this JVM. It keeps the devices, their
// settings, commands, reports, screenshots and the release, answers the app's calls and serves a
// small HTML page for a GET of any other path, as Modulo's site does. The
// admin's side is plain calls on this class. Not a defect: see README.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

class Modulo {

    class Zariadenie(val token: String) {
        @Volatile var path: String? = null
        @Volatile var domeny: List<String> = emptyList()
        @Volatile var kiosk: Boolean? = null
        @Volatile var odobrate = false
        @Volatile var telemetria: JSONObject? = null
        @Volatile var pocetKontrol = 0
        val prikazy = ConcurrentLinkedQueue<Pair<String, String?>>()
        val vysledky = CopyOnWriteArrayList<JSONObject>()
        val snimky = CopyOnWriteArrayList<ByteArray>()
    }

    val zariadenia = ConcurrentHashMap<String, Zariadenie>()
    private val kody = ConcurrentHashMap.newKeySet<String>()
    /** Či Modulo prijíma hlásenia výsledkov príkazov. */
    @Volatile var prijimaVysledky = true
    /** Vydanie appky: verzia a súbor, ktorý Modulo samo podáva. */
    @Volatile var vydanie: Pair<String, ByteArray>? = null

    private val server: HttpsServer
    val adresa: String

    init {
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val klient = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        SSLContext.setDefault(klient.sslContext())
        HttpsURLConnection.setDefaultSSLSocketFactory(klient.sslSocketFactory())
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator =
            HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext())
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { spracuj(it) }
        server.start()
        adresa = "https://localhost:${server.address.port}"
    }

    /** Nový párovací kód, platný na jedno párovanie. */
    fun vydajKod(): String = "%06d".format(SecureRandom().nextInt(1_000_000)).also { kody.add(it) }

    private fun spracuj(x: HttpExchange) {
        val telo = x.requestBody.readBytes()
        val cesta = x.requestURI.path
        val (kod, odpoved) = try {
            odpovedz(x, cesta, telo)
        } catch (e: Exception) {
            400 to JSONObject().put("statusMessage", "Chybná požiadavka: ${e.message}").toString().toByteArray()
        }
        println("Modulo: ${x.requestMethod} $cesta → $kod")
        x.sendResponseHeaders(kod, if (odpoved.isEmpty()) -1 else odpoved.size.toLong())
        if (odpoved.isNotEmpty()) x.responseBody.use { it.write(odpoved) }
        x.close()
    }

    private fun odpovedz(x: HttpExchange, cesta: String, telo: ByteArray): Pair<Int, ByteArray> {
        fun json(kod: Int, o: JSONObject) = kod to o.toString().toByteArray()
        fun chyba(kod: Int, sprava: String) = json(kod, JSONObject().put("statusMessage", sprava))
        if (cesta == "/api/pair/claim") {
            val kod = JSONObject(String(telo)).optString("code")
            if (!kody.remove(kod)) return chyba(400, "Neplatný alebo už použitý kód")
            val z = Zariadenie(UUID.randomUUID().toString())
            zariadenia[z.token] = z
            return json(200, JSONObject().put("token", z.token))
        }
        if (cesta == "/subory/kotva.apk") return vydanie?.let { 200 to it.second } ?: chyba(404, "Žiadne vydanie")
        if (x.requestMethod == "GET" && !cesta.startsWith("/api/pair/")) return 200 to "<!doctype html><title>Modulo</title><p>Modulo $cesta</p>".toByteArray()

        val z = zariadenia[x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: return chyba(401, "Neznáme zariadenie")
        if (cesta == "/api/pair/me") z.pocetKontrol++
        if (z.odobrate) return chyba(401, "ZARIADENIE_ODPOJENE")
        return when (cesta) {
            "/api/pair/me" -> {
                val prikaz = z.prikazy.poll()
                json(200, JSONObject()
                    .put("path", z.path ?: JSONObject.NULL)
                    .put("domeny", JSONArray(z.domeny))
                    .put("kiosk", z.kiosk ?: JSONObject.NULL)
                    .put("verejna_ip", x.remoteAddress.address.hostAddress)
                    .put("prikaz", prikaz?.first ?: JSONObject.NULL)
                    .put("parameter", prikaz?.second ?: JSONObject.NULL))
            }
            "/api/pair/kiosk" -> { z.kiosk = JSONObject(String(telo)).getBoolean("kiosk"); 204 to ByteArray(0) }
            "/api/pair/telemetria" -> { z.telemetria = JSONObject(String(telo)); json(200, JSONObject().put("ok", true)) }
            "/api/pair/vydanie" -> json(200, JSONObject().put("aktualizacia", vydanie?.let {
                JSONObject().put("verzia", it.first).put("url", "$adresa/subory/kotva.apk")
            } ?: JSONObject.NULL))
            "/api/pair/snimka" -> { z.snimky.add(telo); json(200, JSONObject().put("ok", true)) }
            "/api/pair/prikaz" -> if (prijimaVysledky) {
                z.vysledky.add(JSONObject(String(telo))); 204 to ByteArray(0)
            } else chyba(503, "Modulo hlásenia teraz neprijíma")
            else -> chyba(404, "Neznáma cesta")
        }
    }
}
