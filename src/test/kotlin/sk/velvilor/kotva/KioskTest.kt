/*
 * Tests how the kiosk locks the tablet in each mode. As device owner it uses lock task with the
 * app as the persistent home activity. Without an owner, pinning mode only pins the screen, while
 * launcher mode brings the app back after it is left. The lock screen saves the switch, reports it
 * to Modulo and shows the matching description.
 */
package sk.velvilor.kotva

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sk.velvilor.kotva.Pomoc.cakaj
import sk.velvilor.kotva.Pomoc.posun

class KioskTest : Zaklad() {

    private val admin get() = ComponentName(app, SpravcaZariadenia::class.java)
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!

    private fun domovske(): List<ComponentName> = mutableListOf<ComponentName>().also {
        // Collects the home activities that this package set as persistent preferred ones.
        shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), it, app.packageName)
    }

    @Test
    fun kioskAkoSpravcaZamkneAVypnutieUvolni() {
        shadowOf(dpm).setDeviceOwner(admin)
        val z = sparuj()
        z.kiosk = true
        val a = hlavna()
        cakaj { shadowOf(a).isLockTask }
        assertTrue(app.packageName in dpm.getLockTaskPackages(admin))
        // As owner, the package is allowed in lock task and the main activity is the only
        // persistent home activity.
        assertEquals(listOf(ComponentName(app, HlavnaAktivita::class.java)), domovske())

        z.kiosk = false
        kontrola(z)
        cakaj { !shadowOf(a).isLockTask }
        assertTrue(domovske().isEmpty())
        posun(800)
        // Turning the kiosk off unlocks and removes the home preference, and about 800 ms later
        // opens the system home settings.
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun bezSpravcuPinningZamkne() {
        nastavenia.rezimZamku = "pinning"
        sparuj().kiosk = true
        val a = hlavna()
        cakaj { shadowOf(a).isLockTask }
        assertTrue(domovske().isEmpty())
    }

    @Test
    fun launcherSaVratiPoOdchodeNieVsakPoZamernom() {
        sparuj().kiosk = true
        nastavenia.kioskZapnuty = true
        val ovladac = Robolectric.buildActivity(HlavnaAktivita::class.java).setup()
        val a = ovladac.get()
        assertFalse(shadowOf(a).isLockTask)
        ovladac.pause()
        // About 350 ms after a pause, the activity brings itself back to the front.
        posun(350)
        val spat = shadowOf(a).nextStartedActivity
        assertEquals(HlavnaAktivita::class.java.name, spat.component!!.className)
        assertTrue(spat.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)

        ovladac.resume()
        repeat(5) { a.requireViewById<View>(R.id.rohNastaveni).performClick() }
        assertEquals(PinAktivita::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        ovladac.pause()
        posun(350)
        // Leaving through the corner taps to the PIN screen is intended, so no return follows.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun obrazovkaZamkuUlozOhlasAPouzi() {
        val z = sparuj()
        val zamok = Pomoc.spusti(Intent(app, ZamokAktivita::class.java))
        val popis = zamok.requireViewById<TextView>(R.id.popisZamku)
        assertEquals(app.getString(R.string.zamok_vypnuty_popis), popis.text)
        zamok.requireViewById<View>(R.id.prepinacKiosk).performClick()
        // The description follows the switch and then the mode: off, launcher, pinning.
        assertEquals(app.getString(R.string.zamok_launcher_popis), popis.text)
        zamok.requireViewById<View>(R.id.rezimPinning).performClick()
        assertEquals(app.getString(R.string.zamok_pinning_popis), popis.text)
        assertTrue(nastavenia.kioskZapnuty)
        assertEquals("pinning", nastavenia.rezimZamku)
        // The kiosk switch reaches Modulo, whose paired device then reports the kiosk on.
        cakaj { z.kiosk == true }

        val a = hlavna()
        cakaj { shadowOf(a).isLockTask }
    }
}
