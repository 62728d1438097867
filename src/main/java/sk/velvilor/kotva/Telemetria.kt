/*
 * Reports device status to the Modulo server every five minutes and on demand. naplanuj starts a
 * self-reposting Runnable on a main-thread Handler that calls posli, then queues itself again.
 * posli checks pairing and connectivity synchronously, then does the HTTPS POST in an IO
 * coroutine, so it returns before the request completes. A 401 whose body names
 * ZARIADENIE_ODPOJENE clears the stored token, after which later posli calls stop at the
 * blank-token check.
 */
package sk.velvilor.kotva

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Telemetria zariadenia — pravidelné hlásenie stavu zariadenia na Modulo.
 */
object Telemetria {

    private const val TAG = "Kotva"
    private const val INTERVAL_MS = 300_000L  // 5 minút

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once and never reset here, so a second naplanuj call cannot start a parallel loop.
     */
    private var bezi = false

    /** Naplánuj telemetriu raz. Ďalšie volania nič nerobia. */
    fun naplanuj(ctx: Context) {
        if (bezi) return
        bezi = true
        // The first report is sent as soon as the main looper runs this post. Each later one is
        // queued INTERVAL_MS after posli returns, and posli returns quickly because the network
        // work runs in a coroutine.
        handler.post(object : Runnable {
            override fun run() {
                posli(ctx)
                handler.postDelayed(this, INTERVAL_MS)
            }
        })
    }

    /** Pošli jedno meranie hneď. */
    fun posli(ctx: Context) {
        val n = Nastavenia(ctx)
        // An unpaired device sends nothing, and no coroutine is started.
        if (n.token.isBlank() || n.moduloUrl.isBlank()) return
        if (!Siet.jeOnline(ctx)) return  // offline, skúsime to ďalší cyklus

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Null values from Siet.telemetria are dropped, so those keys are absent from the
                // JSON body rather than sent as null.
                val telo = JSONObject(Siet.telemetria(ctx).filterValues { it != null }).toString()
                val url = URL("${n.moduloUrl}/api/pair/telemetria")
                // Plain http URLs are logged and skipped on every cycle, after the body has
                // already been built.
                if (url.protocol != "https") {
                    Log.w(TAG, "Telemetria sa neposiela: adresa Modula nie je https")
                    return@launch
                }
                val spojenie = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer ${n.token}")
                    doOutput = true
                }
                spojenie.outputStream.use { it.write(telo.toByteArray(Charsets.UTF_8)) }
                // 401 s ZARIADENIE_ODPOJENE znamená, že zariadenie odpojili v administrácii —
                // token zahodíme.
                if (spojenie.responseCode == 401) {
                    val chyba = spojenie.errorStream?.bufferedReader()?.readText().orEmpty()
                    if (chyba.contains("ZARIADENIE_ODPOJENE")) {
                        // A blank token also makes Snimka.posli refuse to capture or send.
                        n.token = ""
                        Log.i(TAG, "Zariadenie bolo odpojené v administrácii — token zahodený")
                    }
                }
                spojenie.disconnect()
            } catch (e: Exception) {
                // Failures are only logged at debug level. The periodic loop continues because the
                // rescheduling happens outside this coroutine.
                Log.d(TAG, "Telemetria neprešla: ${e.message}")
            }
        }
    }
}
