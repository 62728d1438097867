package sk.velvilor.kotva

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

import sk.velvilor.kotva.databinding.AktivitaHlavnaBinding

private const val TAG = "Kotva"

/**
 * Hlavné okno info tabletu.
 *
 * - Zobrazuje vo WebView adresu, ktorú pre zariadenie nastavilo Modulo.
 * - Token zariadenia sa vkladá do cookie stránky.
 * - Kiosk režim = zámok aplikácie Android (správca zariadenia alebo pripnutie).
 * - Pravidelne zisťuje stav z Modula a vykonáva prijaté príkazy.
 */
class HlavnaAktivita : AppCompatActivity() {

    private lateinit var binding: AktivitaHlavnaBinding
    private lateinit var nastavenia: Nastavenia

    // Odchod z aktivity, ktorý sme spustili sami — vtedy sa do kiosku nevraciame
    private var odchadzameZamerne = false
    /** Naposledy načítaná URL — aby sme znova nenačítali rovnakú stránku. */
    private var nacitanaUrl: String? = null
    /** Stav kiosku v čase posledného vykreslenia — po vypnutí zámku
     *  ponúkneme výber domovskej obrazovky. */
    private var kioskPriPoslednomVykresleni: Boolean? = null
    /** Naposledy hlásený stav kiosku — pri jeho zmene sa telemetria pošle hneď. */
    private var kioskNaposledyHlaseny: Boolean? = null
    /** Pás s výberom domovskej obrazovky používateľ skryl. */
    private var pasSkryty = false

    // Skrytý vstup do nastavení: 5 ťuknutí v pravom hornom rohu
    private var poslednyKlik = 0L
    private var pocetKlikov = 0

    private val admin by lazy { ComponentName(this, SpravcaZariadenia::class.java) }
    private val dpm by lazy { getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager }
    private val jeSpravca get() = dpm.isDeviceOwnerApp(packageName)

    /**
     * Pravidelná kontrola stavu zariadenia v Module.
     */
    private val KONTROLA_MS = 20_000L
    private val kontrolor = Handler(Looper.getMainLooper())
    private val kontrolaBeh = object : Runnable {
        // The runnable reschedules itself after each check, so checks keep running every 20 s
        // until removed.
        override fun run() { overStav(); kontrolor.postDelayed(this, KONTROLA_MS) }
    }
    private val kontrolaBezi = AtomicBoolean(false)

    // Opakované načítanie po chybe
    private val opakovac = Handler(Looper.getMainLooper())
    private var cakaNaOpakovanie = false

    /** PIN hotový — otvor nastavenia. */
    private val pinVysledok = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Návrat z PIN obrazovky už nie je zámerný odchod
        odchadzameZamerne = false
        // Settings open only after a correct PIN (RESULT_OK).
        if (it.resultCode == RESULT_OK) otvorNastavenia()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AktivitaHlavnaBinding.inflate(layoutInflater)
        setContentView(binding.root)
        nastavenia = Nastavenia(this)

        // Obrazovka nezhasína
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        celaObrazovka()
        pripravWebView()
        pripravSkrytyVstup()
        pripravPasDomovskej()
        pripravVodoznakTestu()
        pripravServisnyPanel()

        // Without a token the pairing screen takes over. The return skips backups, network setup
        // and telemetry.
        if (nastavenia.token.isBlank()) {
            startActivity(Intent(this, ParovacieAktivita::class.java))
            finish()
            return
        }

        // Vynútené načítanie: adresa sa načíta nanovo
        if (intent.getBooleanExtra("vynut_nacitanie", false)) nacitanaUrl = null

        // Obnoví zálohu, ak treba
        Zalohy.obnovKopiuAkTreba(this)

        Siet.zabezpecPravoNaSiet(this)

        // Naplánuje pravidelné posielanie telemetrie
        Telemetria.naplanuj(applicationContext)
    }

    override fun onResume() {
        super.onResume()
        // Dohliadka: najprv hneď, potom priebežne
        kontrolor.removeCallbacks(kontrolaBeh)
        kontrolor.postDelayed(kontrolaBeh, KONTROLA_MS)
        overStav()
        obnovPodlaNastaveni()
    }

    /**
     * Zistí stav z Modula a vykoná prípadný príkaz. Telemetriu posiela
     * po vykonanom príkaze a pri zmene stavu kiosku.
     */
    private fun overStav() {
        // Dve kontroly naraz nebežia
        if (!kontrolaBezi.compareAndSet(false, true)) {
            Log.d(TAG, "Kontrola už beží — preskakujem")
            return
        }
        Thread {
          try {
            val stav = Parovanie.zistiStav(this)
            if (stav != null) {
                // elapsedRealtime is not affected by changes to the wall clock.
                poslednyKontakt = SystemClock.elapsedRealtime()
                // org.json optString gives "" for a missing key and "null" for a JSON null, so
                // both are treated as no value.
                stav.optString("verejna_ip").takeIf { it.isNotBlank() && it != "null" }
                    ?.let { verejnaIp = it }
                runOnUiThread { obnovServisnyPanel() }
            }
            val prikaz = stav?.optString("prikaz")?.takeIf { it.isNotBlank() && it != "null" }
            if (prikaz != null) {
                // A disruptive command is reported to Modulo before it runs. If Modulo does not
                // confirm, the check stops here, and the finally block still clears kontrolaBezi.
                if (Prikazy.jeRusivy(prikaz)) {
                    // Rušivý príkaz sa vykoná, len ak Modulo prijme hlásenie
                    val odpisane = Prikazy.ohlasVysledok(
                        this, prikaz, popisRusiveho(prikaz)
                    )
                    if (!odpisane) {
                        Log.w(TAG, "Príkaz $prikaz sa nevykoná — Modulo ho nepotvrdilo")
                        return@Thread
                    }
                }
                // Pred zrušením správcu vypni kiosk a odomkni
                if (prikaz == "zrus_spravcu") {
                    runOnUiThread { nastavenia.kioskZapnuty = false; odomkni() }
                    Thread.sleep(600)
                }
                val vysledok = if (prikaz == "snimka") {
                    Snimka.posli(this, binding.root)
                } else {
                    Prikazy.vykonaj(this, prikaz, stav)
                }
                // Disruptive commands were already reported before running. Others report their
                // result afterwards.
                if (!Prikazy.jeRusivy(prikaz)) Prikazy.ohlasVysledok(this, prikaz, vysledok)
                // This is recorded before sending, so the kiosk-change check below does not send
                // the same telemetry a second time.
                kioskNaposledyHlaseny = nastavenia.kioskZapnuty
                Telemetria.posli(applicationContext)
                runOnUiThread { Toast.makeText(this, vysledok, Toast.LENGTH_LONG).show() }
                // Po zrušení správcu ponúkni výber domovskej obrazovky
                if (prikaz == "zrus_spravcu") runOnUiThread { ponukniVyberDomovskej() }
                // Obnova stránky či zmena cookies: stránka sa načíta nanovo
                if (prikaz == "obnov_stranku" || prikaz.startsWith("cookies_")) {
                    // nacitanaUrl is changed only on the UI thread. obnovPodlaNastaveni below then
                    // reloads the page.
                    runOnUiThread { nacitanaUrl = null }
                }
            }
            Zalohy.automatickaAkTreba(this)
            // Zmena stavu kiosku sa nahlási hneď
            val kioskTeraz = nastavenia.kioskZapnuty
            // kioskNaposledyHlaseny starts as null, so the first check always sends telemetry.
            if (kioskTeraz != kioskNaposledyHlaseny) {
                kioskNaposledyHlaseny = kioskTeraz
                Telemetria.posli(applicationContext)
            }
            runOnUiThread {
                // Bez tokenu = odpárované
                if (nastavenia.token.isBlank()) {
                    startActivity(Intent(this, ParovacieAktivita::class.java))
                    finish()
                } else if (stav != null) {
                    obnovPodlaNastaveni()
                }
            }
          } finally {
            kontrolaBezi.set(false)
          }
        }.start()
    }

    /**
     * Načíta adresu z nastavení a zapne alebo vypne kiosk.
     * Prijíma len adresy http:// a https://.
     */
    private fun obnovPodlaNastaveni() {
        val ciel = nastavenia.url
        if (ciel.isNotBlank() &&
            !ciel.startsWith("https://") && !ciel.startsWith("http://")) {
            Log.w(TAG, "Neplatná adresa zo servera: $ciel")
            // The early return also skips the kiosk lock and unlock below.
            nacitanaUrl = ciel
            zobrazChybu(
                "Modulo poslalo neplatnú adresu. Skontroluj nastavenie zariadenia v administrácii.",
                ciel
            )
            return
        }
        // A blank address leaves the current page as it is. The same address is not loaded twice
        // unless nacitanaUrl was cleared.
        if (ciel.isNotBlank() && ciel != nacitanaUrl) {
            Log.i(TAG, "Načítavam: $ciel")
            nacitanaUrl = ciel
            // The cookie is set before loadUrl so that the first request already carries the
            // token.
            vlozTokenDoWebView(ciel)  // token zariadenia do cookie
            binding.web.loadUrl(ciel)
        } else if (ciel.isBlank()) {
            Log.w(TAG, "Adresa nie je nastavená — WebView nemá čo zobraziť")
        }
        val kioskTeraz = nastavenia.kioskZapnuty
        // A null here means nothing has been drawn yet, which counts as unlocked. So the first
        // render with kiosk off does not open the home picker.
        val bolZamknuty = kioskPriPoslednomVykresleni == true
        kioskPriPoslednomVykresleni = kioskTeraz
        // Turning the kiosk on brings the hidden banner back for the next time the kiosk is turned
        // off.
        if (kioskTeraz) { pasSkryty = false; zamkni() }
        else {
            odomkni()
            // Po vypnutí kiosku ponúkni výber domovskej obrazovky
            if (bolZamknuty) ponukniVyberDomovskej()
        }
        ukazPasDomovskej()

        celaObrazovka()
    }

    /** Nový intent do bežiacej aktivity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.getBooleanExtra("vynut_nacitanie", false)) nacitanaUrl = null
    }

    // ------------------------------------------------------------------
    // Kiosk
    // ------------------------------------------------------------------

    private fun zamkni() {
        // This runs on every 20 s check. If lock task is already active, the dpm setup and
        // startLockTask are skipped.
        if (uzZamknute()) { celaObrazovka(); return }
        try {
            if (jeSpravca) {
                // Only these packages may run inside lock task mode. A device owner must list its
                // own package for startLockTask to lock without asking the user.
                dpm.setLockTaskPackages(admin, arrayOf(
                    packageName,
                    // Vzdialená podpora
                    "com.teamviewer.quicksupport.market",
                    "com.anydesk.anydeskandroid"
                ))
                prevezmiDomovsku()
                // Schovaj horný pás
                try {
                    // This has its own try so a failure here does not prevent startLockTask.
                    dpm.setStatusBarDisabled(admin, true)
                } catch (e: Exception) {
                    Log.w(TAG, "Horný pás sa nepodarilo zakázať: ${e.message}")
                }
                startLockTask()
            } else {
                // Bez správcovských práv ide len pripnutie obrazovky
                if (nastavenia.rezimZamku == "pinning") startLockTask()
            }
        } catch (e: Exception) {
            // The kiosk setting stays on, so the next check tries to lock again.
            Toast.makeText(this, R.string.kiosk_nezapnuty, Toast.LENGTH_LONG).show()
        }
    }

    /** Je táto aplikácia predvolenou domovskou obrazovkou? */
    private fun jeDomovskaObrazovka(): Boolean = try {
        val zamer = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // With MATCH_DEFAULT_ONLY and no default home chosen, the match is the system chooser
        // rather than this package, so the result is false.
        packageManager.resolveActivity(zamer, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.packageName == packageName
    } catch (e: Exception) {
        false
    }

    private fun uzZamknute(): Boolean = try {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Both full lock task and screen pinning count as locked.
        am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    } catch (e: Exception) {
        false
    }

    private fun prevezmiDomovsku() {
        if (!jeSpravca) return
        try {
            val filter = IntentFilter(Intent.ACTION_MAIN)
            filter.addCategory(Intent.CATEGORY_HOME)
            filter.addCategory(Intent.CATEGORY_DEFAULT)
            // This sets the home activity without asking the user. CATEGORY_DEFAULT must be in the
            // filter for implicit home intents to match.
            dpm.addPersistentPreferredActivity(
                admin, filter, ComponentName(this, HlavnaAktivita::class.java)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Domovskú rolu sa nepodarilo prevziať: ${e.message}")
        }
    }

    private fun vratDomovsku() {
        if (!jeSpravca) return
        try {
            dpm.clearPackagePersistentPreferredActivities(admin, packageName)
        } catch (e: Exception) {
            Log.w(TAG, "Domovskú rolu sa nepodarilo vrátiť: ${e.message}")
        }
    }

    /**
     * Ak je aplikácia domovskou obrazovkou a kiosk je vypnutý, otvorí
     * systémový výber domovskej obrazovky.
     */
    private fun ponukniVyberDomovskej() {
        if (!jeDomovskaObrazovka()) return
        kontrolor.postDelayed({
            // The home role and kiosk state are checked again after the 800 ms delay, because
            // either may have changed in the meantime.
            if (!jeDomovskaObrazovka()) return@postDelayed
            if (nastavenia.kioskZapnuty) return@postDelayed  // kiosk sa medzičasom zapol
            // This keeps onPause from pulling the app back while the settings screen is open.
            odchadzameZamerne = true
            try {
                startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            } catch (e: Exception) {
                // The fallback is for devices where ACTION_HOME_SETTINGS has no handler.
                try { startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Exception) {}
            }
            Toast.makeText(this, R.string.vyber_domovsku, Toast.LENGTH_LONG).show()
        }, 800)
    }

    private fun odomkni() {
        if (jeSpravca) {
            try { dpm.setStatusBarDisabled(admin, false) } catch (e: Exception) {}
        }
        // Domovská rola sa vracia vždy, nielen v zámku
        vratDomovsku()
        // Status bar and home role are released even when lock task is not active. Only
        // stopLockTask depends on it.
        if (!uzZamknute()) return
        try { stopLockTask() } catch (e: Exception) {}
    }

    private fun celaObrazovka() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val ovladac = WindowInsetsControllerCompat(window, window.decorView)
        ovladac.hide(WindowInsetsCompat.Type.systemBars())
        ovladac.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(maZameranie: Boolean) {
        super.onWindowFocusChanged(maZameranie)
        // Regaining focus, for example after a dialog or a swipe, hides the system bars again.
        if (maZameranie) celaObrazovka()
    }

    /** Po páde vykresľovacieho procesu zahodí WebView a aktivitu
     *  vytvorí nanovo.
     */
    private fun obnovWebView() {
        try {
            (binding.web.parent as? ViewGroup)?.removeView(binding.web)
            binding.web.destroy()
        } catch (e: Exception) {
            Log.w(TAG, "Starý WebView sa nepodarilo upratať: ${e.message}")
        }
        nacitanaUrl = null
        recreate()
    }

    private fun pripravWebView() {
        val settings = binding.web.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Cookies vrátane cookies tretích strán
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are enabled per WebView, so this needs the view.
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.web, true)
        // Zatesni prehliadač: žiadne file:, žiadne content:, žiadny zmiešaný obsah
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        // Video sa má prehrávať aj bez kliknutia
        settings.mediaPlaybackRequiresUserGesture = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT

        binding.web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView, req: WebResourceRequest
            ): Boolean {
                val adresa = req.url.toString()
                // Not called for loadUrl itself, so the address from settings is not checked here.
                // Only later navigations are. Returning true cancels the navigation.
                return if (nastavenia.jePovolena(adresa)) {
                    false  // nechaj WebView načítať
                } else {
                    Toast.makeText(
                        this@HlavnaAktivita, R.string.mimo_povolenych, Toast.LENGTH_SHORT
                    ).show()
                    true   // zruš navigáciu von
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                Log.i(TAG, "Načítané: $url")
                celaObrazovka() // kiosk má zostať bez systémových pásov
            }

            /**
             * Chyba hlavnej stránky: ukáž vlastnú správu a skús to znova neskôr.
             */
            override fun onReceivedError(
                view: WebView, req: WebResourceRequest, err: WebResourceError
            ) {
                if (!req.isForMainFrame) return
                Log.w(TAG, "Chyba načítania ${req.url}: ${err.errorCode} ${err.description}")
                // Errors of images, scripts and frames are ignored. Only the main page is replaced
                // by the error page.
                zobrazChybu(err.description?.toString() ?: "null", req.url.toString())
            }

            /**
             * HTTP chyba hlavnej stránky: rovnako vlastná správa a nový pokus.
             */
            override fun onReceivedHttpError(
                view: WebView, req: WebResourceRequest, resp: WebResourceResponse
            ) {
                if (!req.isForMainFrame) return
                Log.w(TAG, "HTTP ${resp.statusCode} pri ${req.url}")
                zobrazChybu(
                    "Server odpovedal chybou ${resp.statusCode}", req.url.toString()
                )
            }

            override fun onRenderProcessGone(
                view: WebView, detail: RenderProcessGoneDetail
            ): Boolean {
                Log.w(TAG, "Vykresľovací proces spadol (crash=${detail.didCrash()}) " +
                    "— staviam WebView nanovo")
                obnovWebView()
                // Returning true keeps the app process alive after the renderer dies. Returning
                // false would let the system kill the app.
                return true  // pád sme obslúžili sami
            }

            override fun onReceivedSslError(
                view: WebView, handler: SslErrorHandler, error: SslError
            ) {
                Log.w(TAG, "SSL chyba: ${error.primaryError} pri ${error.url}")
                // Cancel aborts the load. The page is never shown over the failed certificate.
                handler.cancel()
                zobrazChybu(
                    "Nepodarilo sa overiť zabezpečenie spojenia. Skontroluj dátum a " +
                    "čas tabletu; ak sú správne, do siete pravdepodobne zasahuje " +
                    "proxy.",
                    error.url ?: ""
                )
            }
        }
    }

    /** Vloží token zariadenia do cookie pre hostiteľa danej adresy
     *  (SameSite=Lax, platnosť jeden rok).
     */
    private fun vlozTokenDoWebView(adresa: String) {
        val token = nastavenia.token
        if (token.isBlank()) return
        try {
            // An address without a host (relative or malformed) gives null and no cookie. A syntax
            // error is caught below.
            val host = URI(adresa).host ?: return
            val cm = CookieManager.getInstance()
            cm.setCookie(
                "https://$host",
                "modulo-zariadenie=$token; path=/; max-age=31536000; SameSite=Lax"
            )
            // flush writes the cookie to storage right away.
            cm.flush()
            Log.i(TAG, "Token vložený pre $host")
        } catch (e: Exception) {
            Log.w(TAG, "Token sa nepodarilo vložiť: ${e.message}")
        }
    }

    /** O pol minúty znova zistí stav zo servera a načíta adresu nanovo. */
    private fun skusZnovaNeskor() {
        // At most one retry is pending. Repeated errors within the 30 s do not stack further
        // retries.
        if (cakaNaOpakovanie) return
        cakaNaOpakovanie = true
        opakovac.postDelayed({
            cakaNaOpakovanie = false
            Thread {
                Parovanie.zistiStav(this)
                // Clearing nacitanaUrl forces a reload even when the address is unchanged. The
                // error page itself never updates nacitanaUrl.
                runOnUiThread { nacitanaUrl = null; obnovPodlaNastaveni() }
            }.start()
        }, 30_000)
    }

    /** Vlastná textová správa — v zámku nemá byť vidieť prázdna biela plocha. */
    private fun zobrazChybu(dovod: String, adresa: String) {
        // Every error page schedules a retry.
        skusZnovaNeskor()
        // Text z chyby a adresy sa do HTML vkladá ošetrený
        fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")
        val html = """
            <!doctype html><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>
              body{margin:0;display:flex;align-items:center;justify-content:center;min-height:100vh;
                   background:#0b1220;color:#e2e8f0;font:16px/1.6 system-ui,sans-serif;padding:24px}
              div{max-width:520px;text-align:center}
              h1{font-size:1.5rem;margin:0 0 12px}
              p{opacity:.8;margin:0 0 10px}
              code{display:block;margin-top:14px;font-size:.8rem;opacity:.55;word-break:break-all}
            </style>
            <div>
              <h1>Stránku sa nepodarilo načítať</h1>
              <p>${html(dovod.take(200))}</p>
              <p>Skúsim to znova o pol minúty. Nastavenia otvoríš piatimi ťuknutiami
                 do pravého horného rohu.</p>
              <code>${html(adresa.take(200))}</code>
            </div>
        """.trimIndent()
        binding.web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    // ------------------------------------------------------------------
    // Skrytý vstup do nastavení
    // ------------------------------------------------------------------

    private fun pripravSkrytyVstup() {
        binding.rohNastaveni.setOnClickListener {
            val teraz = System.currentTimeMillis()
            // A tap within 800 ms of the previous one adds to the count; a longer gap starts again
            // at 1. For example, five taps 500 ms apart open the PIN screen.
            pocetKlikov = if (teraz - poslednyKlik < 800) pocetKlikov + 1 else 1
            poslednyKlik = teraz
            if (pocetKlikov >= 5) {
                // The count is reset so a sixth tap does not ask for the PIN again.
                pocetKlikov = 0
                spytajSaNaPin()
            }
        }
    }

    private fun spytajSaNaPin() {
        // The kiosk is unlocked before leaving. onResume locks it again through
        // obnovPodlaNastaveni if it is still enabled.
        odomkni()
        odchadzameZamerne = true  // PIN obrazovka nie je odchod z kiosku
        pinVysledok.launch(Intent(this, PinAktivita::class.java))
    }

    private fun otvorNastavenia(prveSpustenie: Boolean = false) {
        odomkni()
        odchadzameZamerne = true
        startActivity(Intent(this, NastaveniaAktivita::class.java).apply {
            putExtra("prve_spustenie", prveSpustenie)
        })
    }

    // ------------------------------------------------------------------
    // Ochrana zámku
    // ------------------------------------------------------------------

    @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
    override fun onBackPressed() {
        // Späť len v histórii WebView, aplikácia sa neopúšťa
        if (binding.web.canGoBack()) binding.web.goBack()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only the kiosk without pinning and without device-owner rights brings itself back after
        // Home.
        if (!nastavenia.kioskZapnuty) return
        // Pinning a správca zariadenia si odchod strážia sami
        if (nastavenia.rezimZamku == "pinning") return
        if (jeSpravca) return
        vratSaSpat()
    }

    override fun onDestroy() {
        super.onDestroy()
        kontrolor.removeCallbacks(kontrolaBeh)
        kontrolor.removeCallbacks(servisnyObnovovac)
    }

    override fun onPause() {
        super.onPause()
        // onResume starts the periodic check again.
        kontrolor.removeCallbacks(kontrolaBeh)  // mimo okna nemá zmysel kontrolovať
        // Deliberate departures, such as PIN, settings and the home picker, are not undone.
        if (!nastavenia.kioskZapnuty || odchadzameZamerne) return
        if (nastavenia.rezimZamku == "pinning") return
        if (jeSpravca) return
        vratSaSpat()
    }

    private fun vratSaSpat() {
        // Conditions are checked again after the 350 ms delay. REORDER_TO_FRONT brings back the
        // existing instance instead of creating a new one.
        kontrolor.postDelayed({
            if (!nastavenia.kioskZapnuty || odchadzameZamerne) return@postDelayed
            startActivity(Intent(this, HlavnaAktivita::class.java).addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            ))
        }, 350)
    }

    // ------------------------------------------------------------------
    // Pás s výberom domovskej obrazovky
    // ------------------------------------------------------------------

    private fun pripravPasDomovskej() {
        binding.pasDomovskaTlacidlo.setOnClickListener {
            odchadzameZamerne = true
            try {
                startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            } catch (e: Exception) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
        binding.pasDomovskaSkryt.setOnClickListener {
            // The banner stays hidden until the kiosk is turned on or the activity is recreated.
            pasSkryty = true
            binding.pasDomovska.visibility = View.GONE
        }
    }

    private fun ukazPasDomovskej() {
        // Pás sa ukáže, len keď je kiosk vypnutý, pás nie je skrytý
        // a aplikácia je domovskou obrazovkou.
        val ukazat = !nastavenia.kioskZapnuty && !pasSkryty && jeDomovskaObrazovka()
        binding.pasDomovska.visibility = if (ukazat) View.VISIBLE else View.GONE
    }

    // ------------------------------------------------------------------
    // Príkazy
    // ------------------------------------------------------------------

    /**
     * Popis rušivého príkazu, ktorý sa hlási do Modula pred jeho vykonaním.
     */
    private fun popisRusiveho(prikaz: String): String = when {
        prikaz == "restart_aplikacie" -> "reštartujem aplikáciu"
        prikaz == "restart_zariadenia" -> "reštartujem tablet"
        prikaz == "zrus_spravcu" -> "ruším správcovstvo zariadenia"
        // This is a prefix match, so every command starting with "aktualizuj" gets this
        // description.
        prikaz.startsWith("aktualizuj") -> "sťahujem a inštalujem aktualizáciu"
        else -> "vykonávam"
    }

    // ------------------------------------------------------------------
    // Vodoznak — v testovacej verzii viditeľné, čo tu beží
    // ------------------------------------------------------------------

    /** Testovacie verzie sú odlíšiteľné od ostrých. */
    private fun jeTestovacia(): Boolean {
        val verzia = BuildConfig.VERSION_NAME.lowercase()
        // This is a substring match, so for example "1.4.0-beta2" counts as a test build.
        return "test" in verzia || "beta" in verzia || "debug" in verzia
    }

    private fun pripravVodoznakTestu() {
        if (!jeTestovacia()) return
        binding.pasTest.visibility = View.VISIBLE
        binding.testVerzia.text = BuildConfig.VERSION_NAME
        val klik = View.OnClickListener { vysvetliTestovaciu() }
        binding.testPopis.setOnClickListener(klik)
        binding.testVerzia.setOnClickListener(klik)
    }

    private fun vysvetliTestovaciu() {
        AlertDialog.Builder(this)
            .setTitle(R.string.test_nadpis)
            .setMessage(getString(R.string.test_text))
            .setPositiveButton(R.string.test_spat) { _, _ -> vratSaNaOstru() }
            .setNegativeButton(R.string.zrusit, null)
            .show()
    }

    /**
     * Vráti testovací tablet na ostrú verziu z Modula. Ak je ostrá novšia,
     * nainštaluje ju; inak ponúkne zálohu alebo odinštalovanie.
     */
    private fun vratSaNaOstru() {
        Thread {
            val stav = Parovanie.zistiVydanie(this)
            val ostra = stav?.optJSONObject("aktualizacia")
            val verziaOstrej = ostra?.optString("verzia") ?: ""
            val adresaOstrej = ostra?.optString("url") ?: ""
            runOnUiThread {
                if (verziaOstrej.isBlank()) {
                    AlertDialog.Builder(this)
                        .setMessage(R.string.test_ostra_nie)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                } else if (novsiaAko(verziaOstrej, BuildConfig.VERSION_NAME)) {
                    // Ostrá je novšia — dá sa nainštalovať rovno
                    Thread {
                        val vysledok = Aktualizacia.spusti(this, adresaOstrej, verziaOstrej)
                        runOnUiThread { Toast.makeText(this, vysledok, Toast.LENGTH_LONG).show() }
                    }.start()
                } else {
                    // Ostrá nie je novšia — ponúkni zálohu alebo odinštalovanie
                    AlertDialog.Builder(this)
                        .setTitle(R.string.test_nadpis)
                        .setMessage(getString(R.string.test_ostra_starsia,
                            verziaOstrej, BuildConfig.VERSION_NAME))
                        .setPositiveButton(R.string.test_zaloha_najprv) { _, _ ->
                            Thread {
                                val v = Zalohy.uloz(this, "pred návratom na ostrú", true)
                                runOnUiThread { Toast.makeText(this, v, Toast.LENGTH_LONG).show() }
                            }.start()
                        }
                        .setNeutralButton(R.string.test_odinstalovat) { _, _ ->
                            odchadzameZamerne = true
                            // odchadzameZamerne keeps the app from returning over the app details
                            // screen.
                            try {
                                startActivity(
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        .setData(Uri.parse("package:$packageName"))
                                )
                            } catch (_: Exception) {}
                        }
                        .setNegativeButton(R.string.zrusit, null)
                        .show()
                }
            }
        }.start()
    }

    /** Rozdelí verziu na čísla, napr. 1.13.0-debug -> [1, 13, 0]. */
    private fun cislaVerzie(retazec: String): List<Int> =
        retazec.split('.', '-', '+').mapNotNull { it.toIntOrNull() }

    /**
     * Je verzia prva novšia než druha? Chýbajúce čísla sa berú ako 0.
     */
    private fun novsiaAko(prva: String, druha: String): Boolean {
        val a = cislaVerzie(prva); val b = cislaVerzie(druha)
        // If the first version has no numbers it is never newer. If only the second has none, any
        // parsed first version counts as newer.
        if (a.isEmpty()) return false
        if (b.isEmpty()) return true
        for (i in 0 until maxOf(a.size, b.size)) {
            // Example: "1.14" against "1.13.5" differs at index 1, so 14 > 13 gives true. "1.13"
            // against "1.13.0" never differs, so the result is false.
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    // ------------------------------------------------------------------
    // Servisný panel — len v ladiacej verzii
    // ------------------------------------------------------------------

    /** Servisný panel len v ladiacej verzii. */
    private fun jeServisna(): Boolean {
        val v = BuildConfig.VERSION_NAME.lowercase()
        // Only "debug" builds show the panel. "test" and "beta" builds get just the watermark.
        return "debug" in v
    }

    /** Obnovuje viditeľný servisný panel každých 10 sekúnd. */
    private val servisnyObnovovac = object : Runnable {
        override fun run() {
            if (binding.servisnyPanel.visibility == View.VISIBLE) obnovServisnyPanel()
            // The runnable reschedules itself even while the panel is collapsed, but refreshes
            // only a visible panel.
            kontrolor.postDelayed(this, 10_000)
        }
    }

    /** Verejná IP tabletu, ako ju hlási Modulo. */
    private var verejnaIp: String? = null

    /** Čas posledného úspešného kontaktu s Modulom (v elapsedRealtime). */
    private var poslednyKontakt = 0L

    private fun pripravServisnyPanel() {
        if (!jeServisna()) return
        binding.servisnyPanel.visibility = View.VISIBLE
        binding.servisObnov.setOnClickListener {
            obnovServisnyPanel()
            overStav()
            Toast.makeText(this, R.string.servis_obnov, Toast.LENGTH_SHORT).show()
        }
        // Panel sa dá zbaliť do značky a značkou znova rozbaliť
        binding.servisZbal.setOnClickListener {
            binding.servisnyPanel.visibility = View.GONE
            binding.servisnaZnacka.visibility = View.VISIBLE
        }
        binding.servisnaZnacka.setOnClickListener {
            binding.servisnaZnacka.visibility = View.GONE
            binding.servisnyPanel.visibility = View.VISIBLE
            obnovServisnyPanel()
        }
        obnovServisnyPanel()
        kontrolor.post(servisnyObnovovac)
    }

    private fun obnovServisnyPanel() {
        if (!jeServisna()) return
        val riadky = Diagnostika.prehlad(this, verejnaIp, poslednyKontakt)
        val sirka = riadky.maxOf { it.popis.length }
        binding.servisneUdaje.text = riadky.joinToString("\n") {
            // Labels are padded to the longest one so the values line up. For example, with "IP"
            // and "Kontakt" the width is 7.
            it.popis.padEnd(sirka) + "  " + it.hodnota
        }
    }
}
