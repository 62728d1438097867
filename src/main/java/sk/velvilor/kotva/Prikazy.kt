/*
 * Runs commands received from Modulo on the tablet and reports their outcome back. vykonaj
 * dispatches on the command text, passes cookie backups to Zalohy, diagnostics to Diagnostika and
 * updates to Aktualizacia, and returns a short readable result. ohlasVysledok posts a command and
 * its result as JSON with the stored bearer token.
 */
package sk.velvilor.kotva

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Príkazy z Modula: vykonanie a hlásenie výsledku (POST /api/pair/prikaz).
 */
object Prikazy {

    private const val TAG = "Kotva"

    /** Príkazy, ktoré prerušia beh appky alebo tabletu — hlásia sa pred vykonaním. */
    fun jeRusivy(prikaz: String): Boolean =
        prikaz == "restart_aplikacie" || prikaz == "restart_zariadenia" ||
            prikaz == "zrus_spravcu" || prikaz.startsWith("aktualizuj")

    /** Nahlási výsledok príkazu. True len keď ho Modulo prijalo (2xx); nikdy nehádže. */
    fun ohlasVysledok(ctx: Context, prikaz: String, vysledok: String): Boolean {
        val nast = Nastavenia(ctx)
        // Without a token or a Modulo address there is nowhere to report, so it returns false
        // without opening a connection.
        if (nast.token.isBlank() || nast.moduloUrl.isBlank()) return false
        val telo = JSONObject().put("prikaz", prikaz).put("vysledok", vysledok).toString()
        return try {
            val spojenie = (URL("${nast.moduloUrl}/api/pair/prikaz").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer ${nast.token}")
                doOutput = true
            }
            spojenie.outputStream.use { it.write(telo.toByteArray(Charsets.UTF_8)) }
            val kod = spojenie.responseCode
            spojenie.disconnect()
            // Any 2xx response counts as accepted. Other codes and every exception, including a
            // connect or read timeout after 10 s, give false.
            kod in 200..299
        } catch (e: Exception) {
            Log.d(TAG, "Výsledok príkazu sa nepodarilo ohlásiť: ${e.message}")
            false
        }
    }

    /** Vykoná príkaz a vráti stručný výsledok. */
    fun vykonaj(ctx: Context, prikaz: String, stav: JSONObject?): String {
        // A missing parameter gives an empty string. A JSON null, which optString renders as the
        // text "null", also becomes an empty string.
        val parameter = stav?.optString("parameter")?.takeIf { it != "null" } ?: ""
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Owner status is read once. It decides whether reboot and clearing the owner really run
        // or only return an explanation.
        val jeSpravca = dpm.isDeviceOwnerApp(ctx.packageName)
        Log.i(TAG, "Príkaz: $prikaz")
        return when {
            prikaz == "obnov_stranku" -> "stránka sa načíta nanovo"
            prikaz == "cookies_zaloha" -> Zalohy.uloz(ctx, parameter)
            prikaz == "cookies_obnov" -> Zalohy.obnov(ctx, parameter)
            prikaz == "cookies_zmaz" -> Zalohy.zmaz(ctx, parameter)
            prikaz == "diagnostika" ->
                Diagnostika.sprava(ctx).also { Nastavenia(ctx).poslednaDiagnostika = it }
            prikaz.startsWith("aktualizuj") -> {
                // Any command starting with aktualizuj fetches the release info again. If there is
                // no aktualizacia object, an empty URL and version go to Aktualizacia.spusti.
                val vydanie = Parovanie.zistiVydanie(ctx)?.optJSONObject("aktualizacia")
                Aktualizacia.spusti(ctx, vydanie?.optString("url") ?: "", vydanie?.optString("verzia") ?: "")
            }
            prikaz == "restart_aplikacie" -> {
                // The main activity is started in a new, cleared task before the own process is
                // killed.
                ctx.startActivity(Intent(ctx, HlavnaAktivita::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                android.os.Process.killProcess(android.os.Process.myPid())
                "reštartujem aplikáciu"
            }
            prikaz == "restart_zariadenia" -> if (jeSpravca) {
                dpm.reboot(ComponentName(ctx, SpravcaZariadenia::class.java))
                "reštartujem tablet"
            } else "reštart tabletu vyžaduje správcu zariadenia — nič sa nedeje"
            prikaz == "zrus_spravcu" -> if (jeSpravca) {
                dpm.clearDeviceOwnerApp(ctx.packageName)
                "správcovstvo zariadenia zrušené"
            } else "Kotva nie je správca zariadenia — nie je čo zrušiť"
            else -> "neznámy príkaz: $prikaz"
        }
    }
}
