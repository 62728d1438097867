/*
 * Covers the settings screen: status rows before and after pairing, the PIN change dialog,
 * diagnostics with copying to the clipboard, the refresh tile that reloads the main page, and the
 * advanced screen behind a warning. Pomoc helpers launch activities, fill or press dialogs and
 * follow started intents.
 */
package sk.velvilor.kotva

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sk.velvilor.kotva.Pomoc.cakaj

class NastaveniaTest : Zaklad() {

    private fun nastaveniaAktivita() = Pomoc.spusti(Intent(app, NastaveniaAktivita::class.java))
    private fun text(a: android.app.Activity, id: Int) = a.requireViewById<TextView>(id).text.toString()

    @Test
    @Config(qualifiers = "sk")
    fun stavoveRiadky() {
        assertEquals(app.getString(R.string.nespárované), text(nastaveniaAktivita(), R.id.nazovZariadenia))
        val z = sparuj()
        // Reading the state once lets the screen show the device name the test Modulo returns,
        // "localhost".
        Parovanie.zistiStav(app)
        // A cookie exists for the paired page before the two backups are taken.
        CookieManager.getInstance().setCookie(z.path, "a=1")
        Zalohy.uloz(app, "prvá")
        Zalohy.uloz(app, "druhá")
        val a = nastaveniaAktivita()
        assertEquals("localhost", text(a, R.id.nazovZariadenia))
        assertEquals("2 zálohy", text(a, R.id.stavZaloh))
        assertEquals(app.getString(R.string.zamok_vypnuty_popis), text(a, R.id.stavZamku))
        assertEquals("bez správcu", text(a, R.id.udajSiet))
        assertEquals(app.getString(R.string.spravca_nie), text(a, R.id.stavSpravca))
        assertEquals(app.getString(R.string.domovska_ano), text(a, R.id.stavDomovska))
        assertEquals(app.getString(R.string.verzia_neznama, "1.13.0-debug"), text(a, R.id.stavVerzia))
        // While the PIN is still 0000 a warning mentions it; after a change the warning is hidden.
        assertTrue(text(a, R.id.varovaniePin).contains("0000"))
        a.requireViewById<View>(R.id.btnZavriet).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun zmenaPinuAspon4Cislice() {
        val a = nastaveniaAktivita()
        a.requireViewById<View>(R.id.dlazdicaPin).performClick()
        // Three digits are refused with a toast and the old PIN stays valid, while four digits
        // replace it.
        Pomoc.vyplnDialog("123")
        assertEquals(app.getString(R.string.pin_kratky), toast())
        assertTrue(nastavenia.overPin("0000"))
        a.requireViewById<View>(R.id.dlazdicaPin).performClick()
        Pomoc.vyplnDialog("4321")
        assertTrue(nastavenia.overPin("4321"))
        assertFalse(nastavenia.overPin("0000"))
        assertEquals(View.GONE, a.requireViewById<View>(R.id.varovaniePin).visibility)
    }

    @Test
    fun diagnostikaAKopiaDoSchranky() {
        sparuj()
        Parovanie.zistiStav(app)
        val a = nastaveniaAktivita()
        a.requireViewById<View>(R.id.btnDiagnostika).performClick()
        // Diagnostics finish later, so the test waits for the Modulo encryption line before
        // reading the result.
        cakaj { text(a, R.id.vysledokDiagnostiky).contains("Modulo — šifrovanie") }
        val vysledok = text(a, R.id.vysledokDiagnostiky)
        for (riadok in listOf("Adresa kiosku — DNS", "Adresa kiosku — port", "Modulo — šifrovanie"))
            assertTrue(vysledok.contains("✓ $riadok"))

        a.requireViewById<View>(R.id.btnKopirovat).performClick()
        val schranka = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The clipboard report goes beyond the screen, with port and protocol lines, an OK prefix
        // for passed checks, and network and gateway lines.
        for (cast in listOf("KOTVA", "53/udp DNS", "123/udp NTP", "OK  Modulo — šifrovanie", "Sieť: ", "Brána: ")) assertTrue(schranka.contains(cast))
    }

    @Test
    fun obnovenieNacitaStrankuZnova() {
        val z = sparuj()
        val ovladac = Robolectric.buildActivity(HlavnaAktivita::class.java).setup()
        val hlavna = ovladac.get()
        cakaj { shadowOf(web(hlavna)).lastLoadedUrl == z.path }
        // A blank page is loaded so the final assertion can only pass through a reload.
        web(hlavna).loadUrl("about:blank")

        val a = nastaveniaAktivita()
        a.requireViewById<View>(R.id.dlazdicaRefresh).performClick()
        val zamer = shadowOf(a).nextStartedActivity
        assertTrue(a.isFinishing)
        // The refresh tile finishes settings and starts the main activity. Delivering that intent
        // through newIntent reloads the paired page.
        ovladac.pause().newIntent(zamer).resume()
        assertEquals(z.path, shadowOf(web(hlavna)).lastLoadedUrl)
    }

    @Test
    fun pokrocileZaVarovanim() {
        sparuj()
        val a = nastaveniaAktivita()
        a.requireViewById<View>(R.id.dlazdicaPokrocile).performClick()
        Pomoc.stlacVDialogu(AlertDialog.BUTTON_POSITIVE)
        val p = Pomoc.nasleduj(a)
        val pole = p.requireViewById<EditText>(R.id.adresaModula)
        assertEquals(modulo.adresa, pole.text.toString())
        assertTrue(text(p, R.id.poslednaAktualizacia).startsWith("Posledná aktualizácia: —"))

        pole.setText("http://ine.example")
        p.requireViewById<View>(R.id.btnUlozitAdresu).performClick()
        assertEquals(app.getString(R.string.iba_https), toast())
        // An http address is refused and the stored one stays, while a trailing slash is removed
        // on save.
        assertEquals(modulo.adresa, nastavenia.moduloUrl)
        pole.setText("https://ine.example/")
        p.requireViewById<View>(R.id.btnUlozitAdresu).performClick()
        assertEquals("https://ine.example", nastavenia.moduloUrl)

        p.requireViewById<View>(R.id.btnOdparovat).performClick()
        Pomoc.stlacVDialogu(AlertDialog.BUTTON_POSITIVE)
        assertTrue(nastavenia.token.isBlank())
    }
}
