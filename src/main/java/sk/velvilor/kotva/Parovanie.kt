/*
 * Pairs the device with an admin server and then talks to it using the stored bearer token. sparuj
 * posts the pairing code, saves the base URL and token into Nastavenia, then calls zistiStav so
 * its reply can say whether the device already has something to display. zistiStav, oznamKiosk and
 * zistiVydanie return early unless both token and moduloUrl are non-blank, so a successful sparuj
 * must come first. Of these three, only zistiStav writes back into Nastavenia and updates
 * odchylkaHodin.
 */
package sk.velvilor.kotva

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Párovanie zariadenia s admin serverom.
 *
 * Appka pošle POST /api/pair/claim s kódom, server vráti token, ktorý sa uloží
 * do Nastavenia.token a ďalej sa posiela v hlavičke `Authorization: Bearer <token>`.
 */
object Parovanie {

    private const val TAG = "Kotva"
    /**
     * Fallback base URL, used only by sparuj and only when no moduloUrl is stored yet.
     */
    const val VYCHODZIE_MODULO = "https://admin.priklad.example"

    /** Rozdiel serverových hodín oproti hodinám zariadenia, v milisekundách.
     *  Naplní sa pri každom čítaní stavu (Date: hlavička). */
    @Volatile var odchylkaHodin: Long = 0L
        private set

    /**
     * sparuj reports every outcome through this, including network errors, so callers get a
     * message to show instead of an exception.
     */
    data class Vysledok(val uspech: Boolean, val sprava: String)

    /** Pošle kód serveru, uloží token. Beží v worker vlákne. */
    fun sparuj(ctx: Context, kod: String): Vysledok {
        val nast = Nastavenia(ctx)
        val baseUrl = nast.moduloUrl.ifBlank { VYCHODZIE_MODULO }
        if (!baseUrl.startsWith("https://")) {
            return Vysledok(false, "Adresa Modula musí byť https://")
        }

        /**
         * JSONObject escapes the code, so a value containing quotes still yields valid JSON such
         * as {"code":"123456"}.
         */
        val telo = JSONObject().put("code", kod).toString().toByteArray(Charsets.UTF_8)
        return try {
            val spojenie = (URL("$baseUrl/api/pair/claim").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12_000
                readTimeout = 12_000
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
            spojenie.outputStream.use { it.write(telo) }
            val kodOdpovede = spojenie.responseCode
            // On a non-2xx status HttpURLConnection throws from inputStream, so the body comes
            // from errorStream. That may be null, and orEmpty then turns it into "".
            val streamZdroj = if (kodOdpovede in 200..299) spojenie.inputStream else spojenie.errorStream
            val odpoved = streamZdroj?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            spojenie.disconnect()

            if (kodOdpovede !in 200..299) {
                // A non-JSON error body makes JSONObject throw, and runCatching turns that into
                // "". A missing statusMessage also gives "". Either way the fallback applies, e.g.
                // a 404 gives "Párovanie zlyhalo (HTTP 404)".
                val sprava = runCatching { JSONObject(odpoved).optString("statusMessage") }
                    .getOrDefault("")
                return Vysledok(false, sprava.ifBlank { "Párovanie zlyhalo (HTTP $kodOdpovede)" })
            }

            // A malformed 2xx body throws JSONException here, which the outer catch reports as the
            // connection-failure message.
            val json = JSONObject(odpoved)
            val token = json.optString("token")
            if (token.isBlank()) {
                return Vysledok(false, "Server nevrátil token")
            }
            // The URL and token are stored only after a non-blank token arrives, so any failed
            // attempt leaves the previous settings as they were.
            nast.moduloUrl = baseUrl
            nast.token = token
            Log.i(TAG, "Spárované s $baseUrl")

            // Po úspešnom párovaní zároveň stiahni aktuálny stav, aby sme hneď
            // vedeli, či má zariadenie čo zobrazovať.
            val stav = zistiStav(ctx)
            // Pairing counts as successful in both branches. A null stav (network error or
            // non-2xx) or an empty nast.url only changes the message to the hint about setting a
            // purpose.
            if (stav != null && nast.url.isNotBlank()) {
                Vysledok(true, "Spárované")
            } else {
                Vysledok(true, "Spárované. Zariadenie zatiaľ nemá čo zobrazovať — nastav mu účel v administrácii.")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Párovanie zlyhalo: ${e.message}")
            Vysledok(false, "Nepodarilo sa spojiť so serverom. Skontroluj sieť.")
        }
    }

    /** Stiahne /api/pair/me a uloží do Nastavenia. Vráti JSON alebo null. */
    fun zistiStav(ctx: Context): JSONObject? {
        val nast = Nastavenia(ctx)
        if (nast.token.isBlank() || nast.moduloUrl.isBlank()) return null
        return try {
            val spojenie = (URL("${nast.moduloUrl}/api/pair/me").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Authorization", "Bearer ${nast.token}")
            }
            val kod = spojenie.responseCode
            // Hlavička Date: nesie hodiny servera — uložíme si rozdiel.
            val dateHeader = spojenie.date
            // URLConnection.date is 0 when the header is missing, and then the old offset is kept.
            // For example, a server clock 1500 ms ahead stores +1500. The HTTP date format has
            // only second resolution.
            if (dateHeader > 0L) odchylkaHodin = dateHeader - System.currentTimeMillis()
            val streamZdroj = if (kod in 200..299) spojenie.inputStream else spojenie.errorStream
            // The finally block disconnects even when reading the body throws.
            val odpoved = try {
                streamZdroj?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            } finally {
                spojenie.disconnect()
            }

            if (kod == 401) {
                // Zariadenie bolo v administrácii odpojené — zmaž token a URL,
                // aby sa dalo spárovať znova s novým kódom.
                if (odpoved.contains("ZARIADENIE_ODPOJENE")) {
                    Log.i(TAG, "Zariadenie odpojené v administrácii")
                    nast.token = ""
                    nast.url = ""
                }
                return null
            }
            if (kod !in 200..299) return null
            val json = JSONObject(odpoved)
            val path = json.optString("path")
            // optString returns the text "null" for a JSON null, hence the extra check. A blank or
            // null path leaves the previously stored url in place.
            if (path.isNotBlank() && path != "null") nast.url = path
            val domeny = json.optJSONArray("domeny")
            // A missing or empty array keeps the old list. Otherwise the list is stored
            // comma-joined, e.g. ["a.sk","b.sk"] becomes "a.sk,b.sk".
            if (domeny != null && domeny.length() > 0) {
                nast.povoleneDomeny = (0 until domeny.length())
                    .map { domeny.getString(it) }
                    .joinToString(",")
            }
            // isNull is true for both a missing key and a JSON null, so the kiosk flag changes
            // only when the server sends a value. A non-boolean value throws here, after url and
            // domains were already written, and the call returns null.
            if (!json.isNull("kiosk")) {
                nast.kioskZapnuty = json.getBoolean("kiosk")
            }
            json
        } catch (e: Exception) {
            Log.d(TAG, "Stav sa nepodarilo zistiť: ${e.message}")
            null
        }
    }

    /** Nahlási serveru stav zámkového režimu (POST /api/pair/kiosk).
     *  Beží v background vlákne, nikdy nehádže. */
    fun oznamKiosk(ctx: Context, zapnuty: Boolean) {
        val nast = Nastavenia(ctx)
        if (nast.token.isBlank() || nast.moduloUrl.isBlank()) return
        // A new thread is started on every call. The caller is not blocked and never learns the
        // outcome.
        Thread {
            try {
                val spojenie = (URL("${nast.moduloUrl}/api/pair/kiosk").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer ${nast.token}")
                    doOutput = true
                }
                spojenie.outputStream.use {
                    // The body is written by hand, e.g. {"kiosk":true}.
                    it.write(("{\"kiosk\":$zapnuty}").toByteArray(Charsets.UTF_8))
                }
                // Reading responseCode makes the request actually complete. The response body is
                // ignored.
                spojenie.responseCode
                spojenie.disconnect()
            } catch (e: Exception) {
                Log.d(TAG, "Zámok sa nepodarilo ohlásiť: ${e.message}")
            }
        }.start()
    }

    /** Stiahne /api/pair/vydanie. Vráti JSON alebo null — NEMENÍ nič v Nastaveniach. */
    fun zistiVydanie(ctx: Context): JSONObject? {
        val nast = Nastavenia(ctx)
        if (nast.token.isBlank() || nast.moduloUrl.isBlank()) return null
        return try {
            val spojenie = (URL("${nast.moduloUrl}/api/pair/vydanie").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Authorization", "Bearer ${nast.token}")
            }
            val kod = spojenie.responseCode
            val zdroj = if (kod in 200..299) spojenie.inputStream else spojenie.errorStream
            val odpoved = zdroj?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            spojenie.disconnect()
            // Any non-2xx status, 401 included, just yields null. Unlike zistiStav, it never
            // clears the token.
            if (kod in 200..299) JSONObject(odpoved) else null
        } catch (e: Exception) {
            Log.d(TAG, "Vydanie sa nepodarilo zistiť: ${e.message}")
            null
        }
    }
}
