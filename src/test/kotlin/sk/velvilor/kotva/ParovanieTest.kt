/*
 * Tests the pairing screen: reaching it from an app launch without a token, the six-digit keypad
 * that submits by itself, and Modulo's error for a bad code. It also covers the short-code check
 * on OK, changing the Modulo address with https only, and the about page. modulo.vydajKod issues a
 * valid code on the test server.
 */
package sk.velvilor.kotva

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.velvilor.kotva.Pomoc.cakaj
import sk.velvilor.kotva.Pomoc.stlac

class ParovanieTest : Zaklad() {

    private fun parovanie() = Pomoc.spusti(Intent(app, ParovacieAktivita::class.java))
    private fun hlaska(a: ParovacieAktivita) = a.requireViewById<TextView>(R.id.hlaska)

    @Test
    fun launcherBezTokenuUkazeParovanie() {
        val zamer = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(zamer, 0)!!.activityInfo
        // Launching the launcher activity without a token finishes it and starts pairing.
        val hlavna = Pomoc.spusti(zamer.setClassName(app, info.name))
        assertTrue(hlavna.isFinishing)
        val a = Pomoc.nasleduj(hlavna)
        assertTrue(a is ParovacieAktivita)
        // Six dots for the code and twelve keys on the keypad.
        assertEquals(6, a.requireViewById<ViewGroup>(R.id.bodky).childCount)
        assertEquals(12, a.requireViewById<ViewGroup>(R.id.klavesnica).childCount)
    }

    @Test
    fun sestCisielSaOdosleSamoASparuje() {
        val a = parovanie()
        stlac(a, *modulo.vydajKod().map { it.toString() }.toTypedArray())
        // After the sixth digit the code is sent on its own after a short delay, with no OK press.
        Pomoc.posun(300)
        cakaj { a.isFinishing }
        // Success stores a token known to Modulo and the Modulo address, then opens the main
        // activity.
        assertTrue(modulo.zariadenia.containsKey(nastavenia.token))
        assertEquals(modulo.adresa, nastavenia.moduloUrl)
        assertEquals(HlavnaAktivita::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(toast()!!.startsWith("Spárované"))
    }

    @Test
    fun zlyKodUkazeSpravuModulaAZmazeKod() {
        val a = parovanie() as ParovacieAktivita
        stlac(a, "9", "9", "9", "9", "9", "9")
        Pomoc.posun(300)
        cakaj { hlaska(a).visibility == View.VISIBLE }
        // The message text comes from Modulo and the token stays blank.
        assertEquals("Neplatný alebo už použitý kód", hlaska(a).text)
        assertTrue(nastavenia.token.isBlank())
        // Kód je zmazaný: OK hneď hlási, že chýbajú číslice
        stlac(a, "OK")
        assertEquals(a.getString(R.string.kod_ma_sest), hlaska(a).text)
    }

    @Test
    fun okSMenejCislicamiHlasiSestCislic() {
        val a = parovanie() as ParovacieAktivita
        stlac(a, "1", "2", "OK")
        // OK with fewer than six digits only shows a hint and keeps the screen open.
        assertEquals(a.getString(R.string.kod_ma_sest), hlaska(a).text)
        assertFalse(a.isFinishing)
    }

    @Test
    fun inaAdresaModulaLenHttps() {
        // With no saved address, the dialog starts with Parovanie.VYCHODZIE_MODULO.
        nastavenia.moduloUrl = ""
        val a = parovanie()
        a.requireViewById<View>(R.id.odkazNastavenia).performClick()
        val pole = Pomoc.najdi(ShadowDialog.getLatestDialog().window!!.decorView, android.widget.EditText::class.java)!!
        assertEquals(Parovanie.VYCHODZIE_MODULO, pole.text.toString())
        Pomoc.vyplnDialog("https://ine.example/")
        // A trailing slash is dropped, and http is refused without changing the saved address.
        assertEquals("https://ine.example", nastavenia.moduloUrl)

        a.requireViewById<View>(R.id.odkazNastavenia).performClick()
        Pomoc.vyplnDialog("http://ine.example")
        assertEquals(a.getString(R.string.iba_https), toast())
        assertEquals("https://ine.example", nastavenia.moduloUrl)
    }

    @Test
    fun blokOKotveUkazeStrankuOKotve() {
        val a = parovanie()
        a.requireViewById<View>(R.id.blokOKotve).performClick()
        val o = Pomoc.nasleduj(a)
        assertTrue(o is OKotveAktivita)
        val web = Pomoc.najdi(o.window.decorView, WebView::class.java)!!
        // The about page is HTML loaded with a base URL, recognised by its pairing guide text.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Ako spárovať tablet"))
    }
}
