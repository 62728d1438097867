/*
 * Captures the activity window as a JPEG and POSTs it to the paired Modulo server, returning a
 * short Slovak status string for the caller. posli checks the pairing settings, gets the bytes
 * from zachyt, then uploads them with the stored bearer token. zachyt reads the root view's size
 * on the main thread through naHlavnom, tries PixelCopy on a short-lived background thread, falls
 * back to drawing the view itself, then downscales and compresses. posli blocks on latches and
 * does its network I/O on the calling thread.
 */
package sk.velvilor.kotva

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.PixelCopy
import android.view.View
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Snímka obrazovky — zachytí okno aktivity a odošle ho ako JPEG na Modulo.
 */
object Snimka {

    private const val TAG = "Kotva"
    private const val SIRKA = 1280       // maximálna šírka odosielanej snímky
    /**
     * JPEG quality passed to Bitmap.compress, on its 0–100 scale.
     */
    private const val KVALITA = 70

    /** Zachytí a odošle snímku na Modulo. Vráti stručný výsledok. */
    fun posli(aktivita: Activity, korenovy: View): String {
        // Both the token and the server URL are required; if either is blank, nothing is captured
        // or sent.
        val n = Nastavenia(aktivita)
        if (n.token.isBlank() || n.moduloUrl.isBlank()) return "zariadenie nie je spárované"

        // A thrown exception and a null result are reported separately. Null comes from zachyt
        // when the view's size can't be read or is zero.
        val bajty = try {
            zachyt(aktivita, korenovy)
        } catch (e: Exception) {
            Log.w(TAG, "Snímku sa nepodarilo zachytiť: ${e.message}")
            return "snímku sa nepodarilo zachytiť: ${e.message}"
        } ?: return "snímka je prázdna"
        if (bajty.isEmpty()) return "snímka je prázdna"

        return try {
            val url = URL("${n.moduloUrl}/api/pair/snimka")
            val spojenie = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("Content-Type", "image/jpeg")
                setRequestProperty("Authorization", "Bearer ${n.token}")
                doOutput = true
            }
            // Writing the body before reading responseCode sends the request; use closes the
            // output stream even on failure.
            spojenie.outputStream.use { it.write(bajty) }
            val kod = spojenie.responseCode
            // Non-2xx bodies come from errorStream, which can be null, so orEmpty turns that case
            // into an empty string.
            val odpoved = (if (kod in 200..299) spojenie.inputStream else spojenie.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
            spojenie.disconnect()
            when {
                kod !in 200..299 -> "server odmietol snímku (HTTP $kod)"
                // A 2xx reply still counts as unconfirmed unless its body contains the quoted text
                // "ok". For example, an HTML page returned with status 200 lands here.
                !odpoved.contains("\"ok\"") -> "server nepotvrdil uloženie — endpoint asi ešte nie je nasadený"
                else -> "snímka odoslaná (${bajty.size / 1024} kB)"
            }
        } catch (e: Exception) {
            Log.w(TAG, "Snímku sa nepodarilo odoslať: ${e.message}")
            "snímku sa nepodarilo odoslať: ${e.message}"
        }
    }

    private fun zachyt(aktivita: Activity, korenovy: View): ByteArray? {
        // The size is read on the main thread. A null result, meaning the lambda threw or did not
        // finish within 5 s, aborts the capture.
        val (sirka, vyska) = naHlavnom(aktivita) { Pair(korenovy.width, korenovy.height) }
            ?: return null
        // A view that has not been laid out yet reports a width or height of 0, which createBitmap
        // cannot accept.
        if (sirka <= 0 || vyska <= 0) return null

        var bmp = Bitmap.createBitmap(sirka, vyska, Bitmap.Config.ARGB_8888)

        // PixelCopy skopíruje vykreslený povrch okna do bitmapy na vlastnom vlákne.
        val vlakno = HandlerThread("kotva-snimka").apply { start() }
        // -1 is not a PixelCopy status code, so it stays different from SUCCESS if the callback
        // never runs within the wait.
        var stav = -1
        try {
            val zamok = CountDownLatch(1)
            PixelCopy.request(
                aktivita.window, bmp,
                { s -> stav = s; zamok.countDown() },
                Handler(vlakno.looper),
            )
            // The boolean returned by await is ignored; only stav decides whether the fallback
            // runs.
            zamok.await(3, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "PixelCopy zlyhal: ${e.message}")
        } finally {
            // quitSafely lets callbacks already queued on the thread finish before its looper
            // stops.
            vlakno.quitSafely()
        }

        // Náhradná cesta: nakresli pohľad priamo do bitmapy; WebView pritom môže zostať čierny.
        if (stav != PixelCopy.SUCCESS) {
            Log.w(TAG, "PixelCopy neprešiel (stav $stav) — kreslím pohľad, WebView môže zostať čierny")
            // Drawing goes through naHlavnom because views must be drawn on the UI thread; it
            // writes into the same bmp.
            naHlavnom(aktivita) { korenovy.draw(Canvas(bmp)) }
        }

        // Only captures wider than SIRKA are scaled, and height keeps the aspect ratio. For
        // example, 2560×1440 gives pomer 0.5 and a 1280×720 bitmap.
        if (sirka > SIRKA) {
            val pomer = SIRKA.toFloat() / sirka
            val maly = Bitmap.createScaledBitmap(bmp, SIRKA, (vyska * pomer).toInt(), true)
            // The full-size original is recycled as soon as the scaled copy exists, freeing its
            // pixel memory before compression.
            bmp.recycle()
            bmp = maly
        }
        val prud = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, KVALITA, prud)
        bmp.recycle()
        return prud.toByteArray()
    }

    /** Spustí prácu na hlavnom vlákne a počká na výsledok najviac 5 sekúnd. */
    private fun <T> naHlavnom(aktivita: Activity, praca: () -> T): T? {
        // Stays null if praca throws or has not finished within the wait, and callers treat null
        // as failure.
        var vysledok: T? = null
        val zamok = CountDownLatch(1)
        aktivita.runOnUiThread {
            try { vysledok = praca() } catch (e: Exception) {
                Log.w(TAG, "Práca na hlavnom vlákne zlyhala: ${e.message}")
            } finally { zamok.countDown() }
        }
        // On timeout the queued work may still run later on the UI thread after this method has
        // returned.
        zamok.await(5, TimeUnit.SECONDS)
        return vysledok
    }
}
