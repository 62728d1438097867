package sk.velvilor.kotva

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import sk.velvilor.kotva.Pomoc.cakaj
import sk.velvilor.kotva.Pomoc.posun

class PrikazyTest : Zaklad() {

    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    /**
     * Turns each stored report JSON into a (prikaz, vysledok) pair, so whole lists can be compared
     * in arrival order.
     */
    private fun vysledky(z: stubs.Modulo.Zariadenie) = z.vysledky.map { it.getString("prikaz") to it.getString("vysledok") }

    @Test
    fun prikazZKontrolySaVykonaOhlasiAObnoviStranku() {
        val z = sparuj()
        val a = hlavna()
        // Loading about:blank first means the later wait for z.path can only pass through a reload
        // caused by the command, not through the first load done in hlavna.
        web(a).loadUrl("about:blank")
        z.prikazy.add("obnov_stranku" to null)
        kontrola(z)
        cakaj { shadowOf(web(a)).lastLoadedUrl == z.path }
        assertEquals(listOf("obnov_stranku" to "stránka sa načíta nanovo"), vysledky(z))
    }

    @Test
    fun rusivyPrikazLenPoPrijatiHlasenia() {
        val z = sparuj()
        hlavna()
        try {
            modulo.prijimaVysledky = false
            z.prikazy.add("restart_aplikacie" to null)
            kontrola(z)
            cakaj { ShadowLog.getLogsForTag("Kotva").any { "nevykoná" in it.msg } }
            assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()))
        } finally {
            // Pomoc.modulo is one lazy instance shared by every test, so the flag must be restored
            // even when an assertion fails.
            modulo.prijimaVysledky = true
        }
        z.prikazy.add("restart_aplikacie" to null)
        kontrola(z)
        cakaj { ShadowProcess.wasKilled(android.os.Process.myPid()) }
        assertEquals(listOf("restart_aplikacie" to "reštartujem aplikáciu"), vysledky(z))
        // The restart is expected to relaunch HlavnaAktivita with FLAG_ACTIVITY_CLEAR_TASK, taken
        // from the application's queue of started activities.
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(HlavnaAktivita::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun snimkaPosleJpeg() {
        val z = sparuj()
        hlavna()
        z.prikazy.add("snimka" to null)
        kontrola(z)
        cakaj { z.vysledky.isNotEmpty() }
        val jpeg = z.snimky.single()
        // JPEG data starts with the FF D8 start-of-image marker, so these two bytes show the
        // upload was JPEG-encoded.
        assertTrue(jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
        assertTrue(vysledky(z).single().second.startsWith("snímka odoslaná"))
    }

    @Test
    fun diagnostikaPrideVTelemetrii() {
        val z = sparuj()
        hlavna()
        z.prikazy.add("diagnostika" to null)
        kontrola(z)
        cakaj { z.telemetria?.has("diagnostika") == true }
        assertEquals(nastavenia.poslednaDiagnostika, z.telemetria!!.getString("diagnostika"))
        assertTrue(nastavenia.poslednaDiagnostika.startsWith("sieť ✓"))
        assertTrue(nastavenia.poslednaDiagnostika.contains("Modulo ✓ 200 · stránka ✓ 200"))
    }

    @Test
    fun cookiesZalohaAObnovaPodMenomZParametra() {
        val z = sparuj()
        val a = hlavna()
        // The command parameter becomes the backup name, and the same name is used again for the
        // restore.
        z.prikazy.add("cookies_zaloha" to "ranná")
        kontrola(z)
        cakaj { z.vysledky.isNotEmpty() }
        assertTrue(Zalohy.zoznam(app).any { it.nazov == "ranná" })
        web(a).loadUrl("about:blank")
        z.prikazy.add("cookies_obnov" to "ranná")
        kontrola(z)
        // The restore is expected to both report and reload the page, so the test waits for both.
        cakaj { z.vysledky.size == 2 && shadowOf(web(a)).lastLoadedUrl == z.path }
        assertTrue(vysledky(z)[1].second.startsWith("obnovené zo zálohy „ranná“"))
    }

    @Test
    fun vetvyPrikazov() {
        sparuj()
        assertTrue(listOf("restart_aplikacie", "restart_zariadenia", "zrus_spravcu", "aktualizuj_hned").all(Prikazy::jeRusivy))
        // A plain "restart" is not in the disruptive set, unlike restart_aplikacie and
        // restart_zariadenia.
        assertFalse(listOf("obnov_stranku", "snimka", "diagnostika", "restart").any(Prikazy::jeRusivy))
        assertEquals("neznámy príkaz: tancuj", Prikazy.vykonaj(app, "tancuj", null))

        // Bez správcu zariadenia sa reštart ani zrušenie nevykoná
        assertTrue(Prikazy.vykonaj(app, "restart_zariadenia", null).contains("vyžaduje správcu"))
        assertTrue(Prikazy.vykonaj(app, "zrus_spravcu", null).contains("nie je správca"))
        // The Robolectric shadow marks SpravcaZariadenia as device owner; after this, both
        // commands that were refused above are expected to go ahead.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, SpravcaZariadenia::class.java))
        assertEquals("reštartujem tablet", Prikazy.vykonaj(app, "restart_zariadenia", null))
        assertEquals("správcovstvo zariadenia zrušené", Prikazy.vykonaj(app, "zrus_spravcu", null))
    }

    @Test
    fun ohlasenieVysledkuLenNa2xx() {
        // Before sparuj there is no token, and the report is expected to return false.
        assertFalse(Prikazy.ohlasVysledok(app, "x", "nespárované"))
        val z = sparuj()
        assertTrue(Prikazy.ohlasVysledok(app, "x", "hotovo"))
        try {
            modulo.prijimaVysledky = false
            assertFalse(Prikazy.ohlasVysledok(app, "y", "odmietnuté"))
        } finally {
            modulo.prijimaVysledky = true
        }
        // Points the app at a port where the connection is expected to fail.
        nastavenia.moduloUrl = "https://localhost:1"
        assertFalse(Prikazy.ohlasVysledok(app, "z", "bez spojenia"))
        assertEquals(listOf("x" to "hotovo"), vysledky(z))
    }
}
