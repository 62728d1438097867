/*
 * Checks and reports the kiosk's connectivity and device state, in three ways. spusti tests DNS,
 * then TCP, then TLS for the kiosk address and the Modulo address read from Nastavenia, and
 * returns a list of Vysledok rows. prePoslanie turns that list into plain text for a network
 * administrator. prehlad builds a read-only table of Riadok rows from Siet, Parovanie, Zalohy and
 * system services. sprava gives a one-line summary built from live HTTP requests. spusti and
 * sprava do blocking network I/O, so callers must run them off the main thread.
 */
package sk.velvilor.kotva

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Diagnostika siete a stavu kiosku.
 */
object Diagnostika {

    /**
     * One check row; presiel picks the "OK " or "CHYBA" prefix in prePoslanie, and detail is the
     * human-readable reason.
     */
    data class Vysledok(val nazov: String, val presiel: Boolean, val detail: String)

    /**
     * Porty, ktore kiosk potrebuje smerom von. Sam na ziadnom nepocuva.
     */
    data class Port(val cislo: Int, val protokol: String, val nazov: String, val naco: String)

    /**
     * Outbound ports listed in the administrator text; within this object only prePoslanie reads
     * them.
     */
    val POTREBNE_PORTY = listOf(
        Port(443, "tcp", "HTTPS", "všetka komunikácia — stránka aj hlásenie stavu"),
        Port(53, "udp", "DNS", "preklad názvu domény na adresu"),
        Port(123, "udp", "NTP", "presný čas; bez neho zlyhá overenie certifikátov")
    )

    /**
     * Overi kazdy krok spojenia k adrese kiosku a k Modulu zvlast:
     * DNS -> TCP -> TLS.
     *
     * Blokuje (sietovy I/O). Volaj z vlakna na pozadi, nie z hlavneho.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    fun spusti(ctx: Context): List<Vysledok> {
        val n = Nastavenia(ctx)
        /**
         * Rows are appended in order: the network row first, then for each address its DNS, port
         * and, if TCP passed, TLS rows.
         */
        val vysledky = mutableListOf<Vysledok>()

        // Krok 0: je vobec sietove rozhranie hore.
        val online = Siet.jeOnline(ctx)
        vysledky.add(
            Vysledok(
                "Pripojenie k sieti",
                online,
                if (online) "IP ${Siet.ipAdresa() ?: "?"}" else "zariadenie nie je online"
            )
        )

        /**
         * Kiosk address before Modulo; a blank address adds no rows at all.
         */
        for ((nazov, adresa) in listOf("Adresa kiosku" to n.url, "Modulo" to n.moduloUrl)) {
            if (adresa.isBlank()) continue
            // A URI parse failure and a URI with no host (for example a relative path) both end as
            // "neplatná adresa".
            val host = try {
                java.net.URI(adresa).host
            } catch (e: Exception) {
                null
            }
            if (host == null) {
                vysledky.add(Vysledok(nazov, false, "neplatná adresa"))
                continue
            }

            // Krok 1: DNS.
            val ipaddr = try {
                // Only the first resolved address is shown; a failed lookup skips the TCP and TLS
                // steps for this address.
                java.net.InetAddress.getByName(host).hostAddress
            } catch (e: Exception) {
                null
            }
            if (ipaddr == null) {
                vysledky.add(
                    Vysledok("$nazov — DNS", false, "$host sa nedá preložiť (blokované DNS?)")
                )
                continue
            }
            vysledky.add(Vysledok("$nazov — DNS", true, "$host → $ipaddr"))

            // Krok 2: TCP spojenie na port.
            val port = try {
                java.net.URI(adresa).port.takeIf { it > 0 } ?: 443
            } catch (e: Exception) {
                443
            }
            val tcp = try {
                java.net.Socket().use {
                    // `use` closes the socket whether or not connect succeeds; the connect waits
                    // at most 6000 ms, and a timeout counts as failure.
                    it.connect(java.net.InetSocketAddress(host, port), 6000)
                }
                true
            } catch (e: Exception) {
                false
            }
            vysledky.add(
                Vysledok(
                    "$nazov — port $port",
                    tcp,
                    if (tcp) "spojenie prešlo" else "spojenie neprešlo (firewall alebo proxy?)"
                )
            )

            // Krok 3: TLS handshake.
            if (tcp) {
                // Opens a second, separate connection through the default SSL factory, so the TLS
                // result does not depend on the socket above.
                val tls = try {
                    (SSLSocketFactory.getDefault()
                        .createSocket(host, port) as SSLSocket).use {
                        // The 6-second read timeout bounds the handshake, which fails if the
                        // certificate chain is not accepted by the default trust store.
                        it.soTimeout = 6000
                        it.startHandshake()
                    }
                    true
                } catch (e: Exception) {
                    false
                }
                vysledky.add(
                    Vysledok(
                        "$nazov — šifrovanie",
                        tls,
                        if (tls) "certifikát v poriadku"
                        else "TLS zlyhalo — v sieti je pravdepodobne proxy s vlastným certifikátom"
                    )
                )
            }
        }
        /**
         * An empty list is never returned, because the network row is added before the loop.
         */
        return vysledky
    }

    /**
     * Text so zariadenim, potrebnymi portami a vysledkami testu
     * na poslanie spravcovi siete.
     */
    fun prePoslanie(ctx: Context, vysledky: List<Vysledok>): String {
        val sb = StringBuilder()
        sb.appendLine("KOTVA — kiosk ${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}")
        sb.appendLine("IP: ${Siet.ipAdresa() ?: "—"}")
        sb.appendLine("MAC: ${Siet.macAdresa(ctx) ?: "nedostupná"}")
        sb.appendLine()
        sb.appendLine("Zariadenie NEPOČÚVA na žiadnom porte — nie je to server.")
        sb.appendLine("Potrebuje von:")
        for (p in POTREBNE_PORTY) {
            sb.appendLine("  ${p.cislo}/${p.protokol} ${p.nazov} — ${p.naco}")
        }
        sb.appendLine()
        sb.appendLine("Test:")
        for (v in vysledky) {
            // Each result becomes one line, for example "  CHYBA Modulo — DNS: host sa nedá
            // preložiť (blokované DNS?)".
            sb.appendLine("  ${if (v.presiel) "OK " else "CHYBA"} ${v.nazov}: ${v.detail}")
        }
        return sb.toString()
    }

    data class Riadok(val popis: String, val hodnota: String)

    /**
     * Kompletny prehlad stavu kiosku. Read-only, nič nemeni.
     * Co neviem zistit, pise "—".
     */
    fun prehlad(ctx: Context, verejnaIp: String?, poslednyKontakt: Long): List<Riadok> {
        val n = Nastavenia(ctx)
        /**
         * A missing service gives null instead of an exception; a null dpm shows as "nie" under
         * Správca zariadenia.
         */
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        /**
         * If am is null, MemoryInfo keeps its zero fields and the row reads "0 MB z 0 MB".
         */
        val pamat = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
        /**
         * Measures the partition that holds the app's private files directory.
         */
        val disk = android.os.StatFs(ctx.filesDir.absolutePath)

        return buildList {
            add(Riadok("Verzia", BuildConfig.VERSION_NAME))
            add(Riadok("Zariadenie", "${Build.MANUFACTURER} ${Build.MODEL}"))
            add(Riadok("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"))
            add(Riadok("WebView", webViewVerzia(ctx)))

            add(Riadok("Vnútorná IP", Siet.ipAdresa() ?: "—"))
            add(Riadok("Brána", Siet.brana(ctx) ?: "—"))
            // When no public IP is known, poslednyKontakt == 0 separates "never reached Modulo"
            // from "Modulo does not send it".
            add(Riadok("Verejná IP", verejnaIp
                ?: if (poslednyKontakt == 0L) "—  (bez spojenia s Modulom)" else "—  (Modulo ju neposiela)"))
            add(Riadok("Wi-Fi", Siet.ssid(ctx) ?: Siet.dovodBezSsid(ctx)))
            add(Riadok("MAC", Siet.macAdresa(ctx) ?: "bez správcu"))
            add(Riadok("Sieť", typSiete(ctx)))

            val bat = Siet.bateria(ctx)
            // A charge of 80 while charging gives "80 % (nabíja)"; a null level gives "—".
            add(Riadok("Batéria", bat?.let { "$it %" + if (Siet.nabija(ctx)) " (nabíja)" else "" } ?: "—"))
            add(Riadok("Teplota batérie", teplotaBaterie(ctx)))

            add(Riadok("Voľná pamäť", "${pamat.availMem.mb()} z ${pamat.totalMem.mb()}"))
            add(Riadok("Voľné miesto", "${disk.availableBytes.gb()} z ${disk.totalBytes.gb()}"))
            add(Riadok("Jadier", "${Runtime.getRuntime().availableProcessors()}"))
            add(Riadok("Obrazovka", obrazovka(ctx)))

            add(Riadok("Čas zariadenia", cas()))
            add(Riadok("Odchýlka hodín", odchylka()))
            add(Riadok("Časové pásmo", TimeZone.getDefault().id))
            // elapsedRealtime counts from boot, including deep sleep, so this row is device
            // uptime.
            add(Riadok("Beží", trvanie(SystemClock.elapsedRealtime())))

            add(Riadok("Správca zariadenia", if (dpm?.isDeviceOwnerApp(ctx.packageName) == true) "áno" else "nie"))
            add(Riadok("Kiosk", if (n.kioskZapnuty) "zapnutý" else "vypnutý"))
            add(Riadok("Modulo", n.moduloUrl.ifBlank { "—" }))
            add(Riadok("Adresa", n.url.ifBlank { "—" }))
            // poslednyKontakt must be on the elapsedRealtime clock; with now 500000 and contact
            // 380000 the difference is 120 s, giving "2 min dozadu".
            add(Riadok("Posledný kontakt",
                if (poslednyKontakt == 0L) "zatiaľ žiadny"
                else "${trvanie(SystemClock.elapsedRealtime() - poslednyKontakt)} dozadu"))

            add(Riadok("Zálohy", "${Zalohy.zoznam(ctx).size}"))
        }
    }

    /**
     * Integer division rounds down: 1610612736 bytes gives "1536 MB".
     */
    private fun Long.mb() = "${this / (1024 * 1024)} MB"
    /**
     * Locale.US keeps the decimal point; 1610612736 bytes gives "1.5 GB".
     */
    private fun Long.gb() = "%.1f GB".format(Locale.US, this / (1024.0 * 1024 * 1024))

    private fun webViewVerzia(ctx: Context): String =
        Siet.webViewVerzia(ctx)?.let { "Chromium $it" } ?: "—"

    /**
     * Shows only the two largest units; 90061000 ms is 90061 s, which gives "1 d 1 h".
     */
    private fun trvanie(ms: Long): String {
        val s = ms / 1000
        return when {
            s < 60 -> "$s s"
            s < 3600 -> "${s / 60} min"
            s < 86_400 -> "${s / 3600} h ${(s % 3600) / 60} min"
            else -> "${s / 86_400} d ${(s % 86_400) / 3600} h"
        }
    }

    @Suppress("DEPRECATION")
    private fun typSiete(ctx: Context): String = try {
        // Transports are tested in order, so a network reporting both Wi-Fi and Ethernet shows as
        // "Wi-Fi"; any exception gives "—".
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        when {
            caps == null -> "bez pripojenia"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "kábel"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobilné dáta"
            else -> "iné"
        }
    } catch (e: Exception) {
        "—"
    }

    private fun teplotaBaterie(ctx: Context): String =
        Siet.teplotaBaterie(ctx)?.let { "%.1f °C".format(Locale.US, it) } ?: "—"

    private fun obrazovka(ctx: Context): String = Siet.obrazovka(ctx) ?: "—"

    /**
     * Formats the current time in the default time zone, for example "5.3.2024 14:07:09".
     */
    private fun cas(): String =
        SimpleDateFormat("d.M.yyyy HH:mm:ss", Locale.US).format(Date())

    private fun odchylka(): String {
        // odchylkaHodin is read as milliseconds with its sign kept; 125000 gives 125 s, which
        // prints "⚠ 2 min oproti serveru".
        val s = Parovanie.odchylkaHodin / 1000
        return when {
            kotlin.math.abs(s) < 30 -> "v poriadku ($s s)"
            kotlin.math.abs(s) < 3600 -> "⚠ ${s / 60} min oproti serveru"
            else -> "⚠ ${s / 3600} h oproti serveru"
        }
    }

    /**
     * Jednoriadkove zhrnutie stavu siete, dostupnosti adries a hodin.
     */
    fun sprava(ctx: Context): String {
        // Unlike spusti, this makes real HTTP GET requests, so it checks server responses and not
        // just reachability.
        val n = Nastavenia(ctx)
        val casti = mutableListOf<String>()

        // Stav siete.
        casti.add(
            if (Siet.jeOnline(ctx)) "sieť ✓ ${Siet.ipAdresa() ?: "?"}"
            else "sieť ✗ offline"
        )

        // Nazov Wi-Fi, inak mobilny operator.
        val wifi = Siet.ssid(ctx) ?: Siet.operator(ctx)
        // Nothing is added when neither an SSID nor an operator is known.
        if (wifi != null) casti.add(wifi)

        // Ci adresy odpovedaju cez HTTP.
        for ((nazov, adresa) in listOf("Modulo" to n.moduloUrl, "stránka" to n.url)) {
            // Modulo is checked before the page here, the reverse of the order in spusti.
            if (adresa.isBlank()) continue
            casti.add(odpovedaSkratka(nazov, adresa))
        }

        // Odchylku hodin hlasi az od jednej minuty.
        val o = Parovanie.odchylkaHodin / 1000
        // The threshold is 60 s, stricter than prehlad, which already warns at 30 s.
        if (kotlin.math.abs(o) >= 60) {
            casti.add("hodiny ✗ ${o / 60} min vedľa")
        }

        // Parts are joined with " · " to keep the result on one line.
        return casti.joinToString(" · ")
    }

    private fun odpovedaSkratka(nazov: String, adresa: String): String = try {
        // A non-HTTP URL fails this cast, and the catch reports "ClassCast".
        val conn = java.net.URL(adresa).openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.instanceFollowRedirects = true
        // The finally block disconnects even when reading the status code throws; that exception
        // then reaches the outer catch.
        val kod = try { conn.responseCode } finally { conn.disconnect() }
        // 3xx counts as success, although redirects are followed, so one appears only when it is
        // not followed, such as an http-to-https switch. An exception's simple class name without
        // "Exception" becomes the label, for example "SocketTimeout" or "UnknownHost".
        if (kod in 200..399) "$nazov ✓ $kod" else "$nazov ✗ $kod"
    } catch (e: Exception) {
        "$nazov ✗ ${e.javaClass.simpleName.removeSuffix("Exception")}"
    }
}
