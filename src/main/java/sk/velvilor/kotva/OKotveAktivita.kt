/*
 * Shows a full-screen WebView with HTML read from the asset kotva.html, or a short inline error
 * page if reading fails. JavaScript is on, file and content access are off, and page console
 * messages go to the log.
 */
package sk.velvilor.kotva

import android.os.Bundle
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** Informačná stránka načítaná z assetov (kotva.html). */
class OKotveAktivita : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("SetJavaScriptEnabled")
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            setBackgroundColor(0xFF050B14.toInt())
        }
        setContentView(web)
        val html = try {
            assets.open("kotva.html").bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            "<body style='background:#050b14;color:#eef4f9;font:16px system-ui;padding:32px'>Stránku sa nepodarilo načítať.</body>"
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                Log.i("Kotva", "web: ${m.message()} (${m.lineNumber()})")
                return true
            }
        }
        Log.i("Kotva", "HTML znakov: ${html.length}")
        // The page loads under a fixed https base URL rather than as bare data, so relative links
        // and scripts resolve against that origin.
        web.loadDataWithBaseURL("https://kotva.local/", html, "text/html", "UTF-8", null)
    }
}
