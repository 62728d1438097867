/*
 * Drives the main activity against the test Modulo. It covers page loading with the pairing token
 * as a cookie, the allowed-domain filter, the error page with retry, status checks that change
 * page, domains and kiosk or unpair the device, and startup telemetry. It also covers the hidden
 * PIN-guarded corner entry, the service panel and the home-screen banner. The object returned by
 * sparuj is edited to change what Modulo answers at the next kontrola.
 */
package sk.velvilor.kotva

import android.app.Activity
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import sk.velvilor.kotva.Pomoc.cakaj
import sk.velvilor.kotva.Pomoc.posun

class HlavnaTest : Zaklad() {

    /**
     * A minimal main-frame GET request, enough for shouldOverrideUrlLoading and onReceivedError to
     * inspect the URL.
     */
    private fun ziadost(adresa: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(adresa)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The error page is recognised by its text in the last data loaded with a base URL.
     */
    private fun chybovaStranka(a: Activity) =
        shadowOf(web(a)).lastLoadDataWithBaseURL?.data.orEmpty().contains("Stránku sa nepodarilo načítať")

    @Test
    fun strankaZModulaSTokenomAPovolenymiDomenami() {
        val z = sparuj()
        z.domeny = listOf("povolena.example")
        val a = hlavna()
        assertEquals(z.path, shadowOf(web(a)).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(z.path).contains("modulo-zariadenie=${z.token}"))

        val klient = shadowOf(web(a)).webViewClient
        // The Modulo host and a subdomain of an allowed domain stay in the WebView. Any other host
        // is blocked with a toast.
        assertFalse(klient.shouldOverrideUrlLoading(web(a), ziadost("${modulo.adresa}/ina")))
        assertFalse(klient.shouldOverrideUrlLoading(web(a), ziadost("https://www.povolena.example/")))
        assertTrue(klient.shouldOverrideUrlLoading(web(a), ziadost("https://cudzia.example/")))
        assertEquals(a.getString(R.string.mimo_povolenych), toast())
    }

    @Test
    fun neplatnaAdresaAChybaNacitaniaUkazuChybuAOpakuju() {
        // An ftp address is not loaded, so the error page appears instead.
        val z = sparuj("ftp://stranka.example")
        val a = hlavna()
        assertTrue(chybovaStranka(a))

        z.path = "${modulo.adresa}/stranka"
        // After 30 s the activity tries again and loads the address Modulo now returns.
        posun(30_000)
        cakaj { shadowOf(web(a)).lastLoadedUrl == z.path }

        val chyba = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowOf(web(a)).webViewClient.onReceivedError(web(a), ziadost(z.path!!), chyba)
        assertTrue(chybovaStranka(a))
        // Loading a blank page first means the wait below can only pass on a fresh load of z.path.
        web(a).loadUrl("about:blank")
        posun(30_000)
        cakaj { shadowOf(web(a)).lastLoadedUrl == z.path }
    }

    @Test
    fun kontrolaStavuPouzijeZmenyAOdpojenieVratiParovanie() {
        val z = sparuj()
        val a = hlavna()
        z.path = "${modulo.adresa}/ina"
        z.domeny = listOf("a.example", "b.example")
        z.kiosk = true
        // One status check applies the new page, stores the domains comma-joined and turns the
        // kiosk on.
        kontrola(z)
        cakaj { shadowOf(web(a)).lastLoadedUrl == z.path }
        assertEquals("a.example,b.example", nastavenia.povoleneDomeny)
        assertTrue(nastavenia.kioskZapnuty)

        z.odobrate = true
        kontrola(z)
        // A removed device clears token and URL, finishes the activity and opens pairing.
        cakaj { a.isFinishing }
        assertTrue(nastavenia.token.isBlank() && nastavenia.url.isBlank())
        assertEquals(ParovacieAktivita::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun telemetriaPriStarte() {
        val z = sparuj()
        hlavna()
        cakaj { z.telemetria != null }
        assertEquals("1.13.0-debug", z.telemetria!!.getString("appka"))
        assertEquals(android.os.Build.MODEL, z.telemetria!!.getString("model"))
        // The kiosk flag is false here because nothing switched it on.
        assertFalse(z.telemetria!!.getBoolean("kiosk"))
    }

    @Test
    fun skrytyVstupPatTuknutimiAPin() {
        sparuj()
        val a = hlavna()
        val roh = a.requireViewById<View>(R.id.rohNastaveni)
        // Four taps, an 850 ms pause, then one tap: the count restarts, so nothing opens. Four
        // more taps make five in a row and open the PIN screen.
        repeat(4) { roh.performClick() }
        Thread.sleep(850)
        roh.performClick()
        assertEquals(null, shadowOf(a).peekNextStartedActivity())
        repeat(4) { roh.performClick() }
        val zamer = shadowOf(a).nextStartedActivity
        val pin = Pomoc.spusti(zamer)
        Pomoc.stlac(pin, "1", "2", "3", "4", "OK")
        // A wrong PIN shows the message and clears the entered dots. The default 0000 closes the
        // screen with RESULT_OK.
        assertEquals(View.VISIBLE, pin.requireViewById<View>(R.id.hlaska).visibility)
        assertEquals(0, pin.requireViewById<android.view.ViewGroup>(R.id.bodky).childCount)
        Pomoc.stlac(pin, "0", "0", "0", "0", "OK")
        assertTrue(pin.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pin).resultCode)

        // An OK result from the PIN screen makes the main activity open settings.
        shadowOf(a).receiveResult(zamer, Activity.RESULT_OK, null)
        assertEquals(NastaveniaAktivita::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun pinZrusitSaVratiBezNastaveni() {
        val pin = Pomoc.spusti(android.content.Intent(app, PinAktivita::class.java))
        pin.requireViewById<View>(R.id.zrusit).performClick()
        assertTrue(pin.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).resultCode)
    }

    @Test
    fun servisnyPanelObnovujeAZbali() {
        val z = sparuj()
        val a = hlavna()
        val panel = a.requireViewById<View>(R.id.servisnyPanel)
        val udaje = a.requireViewById<TextView>(R.id.servisneUdaje)
        assertEquals(View.VISIBLE, panel.visibility)
        z.kiosk = true
        // Obnova spustí aj kontrolu stavu (ak práve nebeží iná)
        cakaj { udaje.text.contains(Regex("Kiosk +zapnutý")) || run { a.requireViewById<View>(R.id.servisObnov).performClick(); false } }
        nastavenia.kioskZapnuty = false
        // A local settings change shows within 10 s without any press.
        posun(10_000)
        assertTrue(udaje.text.contains(Regex("Kiosk +vypnutý")))

        a.requireViewById<View>(R.id.servisZbal).performClick()
        val znacka = a.requireViewById<View>(R.id.servisnaZnacka)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, znacka.visibility)
        znacka.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun pasDomovskejSaSkryjeDoZapnutiaKiosku() {
        val z = sparuj()
        val a = hlavna()
        val pas = a.requireViewById<View>(R.id.pasDomovska)
        assertEquals(View.VISIBLE, pas.visibility)
        a.requireViewById<View>(R.id.pasDomovskaTlacidlo).performClick()
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).nextStartedActivity.action)

        a.requireViewById<View>(R.id.pasDomovskaSkryt).performClick()
        // With the banner hidden and the kiosk off, two checks keep it hidden. It returns only
        // after the kiosk is switched on and then off.
        kontrola(z)
        kontrola(z)
        assertEquals(View.GONE, pas.visibility)
        z.kiosk = true
        kontrola(z)
        cakaj { nastavenia.kioskZapnuty }
        z.kiosk = false
        kontrola(z)
        cakaj { pas.visibility == View.VISIBLE }
    }
}
