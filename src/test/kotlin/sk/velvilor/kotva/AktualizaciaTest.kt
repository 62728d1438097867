/*
 * Checks the update flow against the test Modulo. This covers a user-started download that ends in
 * a system install prompt, refused releases, silent install as device owner with its broadcast
 * results, and the test-build dialog offering a way back to the release build. Tests set
 * modulo.vydanie to a version and APK bytes, and bezVydania clears it after each test.
 */
package sk.velvilor.kotva

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sk.velvilor.kotva.Pomoc.cakaj

class AktualizaciaTest : Zaklad() {

    /**
     * URL of the APK on the test Modulo, used when Aktualizacia.spusti is called directly.
     */
    private val apk get() = "${modulo.adresa}/subory/kotva.apk"

    @After
    fun bezVydania() {
        modulo.vydanie = null
        // FileProvider si pamätá priečinok cache, ktorý Robolectric dáva každému testu iný
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun aktualizaciaZNastaveniSPotvrdenimSystemu() {
        // 150 000 bytes passes the minimum size check that 50 000 bytes fails in
        // odmietnuteVydania.
        modulo.vydanie = "1.14.0" to ByteArray(150_000)
        sparuj()
        val a = Pomoc.spusti(Intent(app, NastaveniaAktivita::class.java))
        a.requireViewById<View>(R.id.btnAktualizovat).performClick()
        cakaj { toast()?.startsWith("sťahujem 1.14.0") == true }
        // After the download, the version row compares the running 1.13.0-debug with the offered
        // 1.14.0.
        assertEquals(app.getString(R.string.verzia_stara, "1.13.0-debug", "1.14.0"),
            a.requireViewById<TextView>(R.id.stavVerzia).text.toString())
        val instalacia = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalacia.action)
        // The APK is shared as a FileProvider content URI from the cache directory, and the
        // install intent must grant read access to it.
        assertEquals("content://sk.velvilor.kotva.subory/cache/kotva-aktualizacia.apk", instalacia.data.toString())
        assertTrue(instalacia.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun odmietnuteVydania() {
        sparuj()
        modulo.vydanie = "1.14.0" to ByteArray(50_000)
        assertTrue(Aktualizacia.spusti(app, apk, "1.14.0").startsWith("stiahnutý súbor je príliš malý"))
        // Each refusal comes back as a text result rather than an exception. A plain http URL and
        // a version equal to the running one are both refused.
        assertEquals("adresa musí byť https", Aktualizacia.spusti(app, apk.replace("https", "http"), "1.14.0"))
        assertEquals("už bežíme na 1.13.0-debug", Aktualizacia.spusti(app, apk, "1.13.0-debug"))
    }

    @Test
    fun tichoAkoSpravcaAVysledokInstalacie() {
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, SpravcaZariadenia::class.java))
        val z = sparuj()
        modulo.vydanie = "1.14.0" to ByteArray(150_000)
        Aktualizacia.spusti(app, apk, "1.14.0")
        assertEquals("ticho (správca zariadenia)", Aktualizacia.poslednaCesta)
        // As device owner, the update goes through a PackageInstaller session instead of an
        // install prompt.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)

        Pomoc.posun(0)
        val toastov = ShadowToast.shownToastCount()
        app.sendBroadcast(Intent(app, StavInstalacie::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // A success status is reported in telemetry without any toast, which the unchanged toast
        // count confirms.
        cakaj { z.telemetria?.optString("posledna_aktualizacia") == "aktualizované ticho, bez potvrdenia" }
        assertEquals(toastov, ShadowToast.shownToastCount())

        app.sendBroadcast(Intent(app, StavInstalacie::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        // A failure shows a toast with the status code and stores the same text as the last update
        // result.
        cakaj { toast() == "inštalácia zlyhala (kód ${PackageInstaller.STATUS_FAILURE})" }
        assertEquals(toast(), nastavenia.poslednaAktualizacia)
    }

    @Test
    fun testovaciaVerziaSpatNaOstru() {
        sparuj()
        val a = hlavna()
        assertEquals("1.13.0-debug", a.requireViewById<TextView>(R.id.testVerzia).text)
        // Taps the test-version text, confirms the explanation dialog and waits until the
        // follow-up dialog replaces it.
        fun spat() {
            a.requireViewById<View>(R.id.testPopis).performClick()
            val vysvetlenie = ShadowDialog.getLatestDialog()
            Pomoc.stlacVDialogu(DialogInterface.BUTTON_POSITIVE)
            cakaj { ShadowDialog.getLatestDialog() !== vysvetlenie }
        }
        fun sprava() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        spat()
        assertEquals(app.getString(R.string.test_ostra_nie), sprava())

        modulo.vydanie = "1.12.0" to ByteArray(150_000)
        spat()
        // An older 1.12.0 is offered as a step back. Confirming it makes a service copy of the
        // cookies, and the neutral button opens the app details settings.
        assertEquals(app.getString(R.string.test_ostra_starsia, "1.12.0", "1.13.0-debug"), sprava())
        Pomoc.stlacVDialogu(DialogInterface.BUTTON_POSITIVE)
        cakaj { Zalohy.maKopiu(app) }
        spat()
        Pomoc.stlacVDialogu(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)

        // With a newer release, the positive button starts the normal download and install path.
        modulo.vydanie = "1.14.0" to ByteArray(150_000)
        a.requireViewById<View>(R.id.testPopis).performClick()
        Pomoc.stlacVDialogu(DialogInterface.BUTTON_POSITIVE)
        cakaj { toast()?.startsWith("sťahujem 1.14.0") == true }
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
    }
}
