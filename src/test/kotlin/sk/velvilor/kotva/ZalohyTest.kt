/*
 * Tests cookie backups in Zalohy: saving under a name, listing and restoring through
 * ZalohyAktivita, deleting, the encrypted service copy, the automatic daily backups, and JWT
 * expiry shown in the overview. Each test pairs and calls Parovanie.zistiStav before setting
 * cookies on the device's page path with the platform CookieManager.
 */
package sk.velvilor.kotva

import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.widget.ListView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.Base64

class ZalohyTest : Zaklad() {

    private val cm get() = CookieManager.getInstance()
    private fun nazvy() = Zalohy.zoznam(app).map { it.nazov }

    @Test
    fun zalohyCezObrazovku() {
        val z = sparuj()
        Parovanie.zistiStav(app)
        cm.setCookie(z.path, "a=1")
        cm.setCookie(z.path, "b=2")
        // servisna = true also writes the service copy, which is why btnZmazKopiu is expected to
        // be visible later.
        Zalohy.uloz(app, "servis", servisna = true)
        val a = Pomoc.spusti(Intent(app, ZalohyAktivita::class.java))
        val zoznam = a.requireViewById<ListView>(R.id.zoznam)

        a.requireViewById<View>(R.id.btnNova).performClick()
        Pomoc.vyplnDialog("prvá")
        // The two items are the cookies a and b; "servis" was saved before, so the list order is
        // servis, prvá.
        assertEquals("zálohované ako „prvá“ (2 položiek)", toast())
        assertEquals(listOf("servis", "prvá"), nazvy())
        assertEquals(2, zoznam.adapter.count)

        cm.setCookie(z.path, "a=9")
        // Position 1 is "prvá". Restoring it brings back a=1 after a was changed to 9.
        zoznam.performItemClick(null, 1, 0)
        Pomoc.stlacVDialogu(DialogInterface.BUTTON_POSITIVE)
        assertEquals("a=1; b=2", cm.getCookie(z.path))
        zoznam.performItemClick(null, 1, 0)
        // The neutral button deletes the chosen backup instead of restoring it.
        Pomoc.stlacVDialogu(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("zmazaná záloha „prvá“", toast())
        assertEquals(listOf("servis"), nazvy())
        assertEquals(1, zoznam.adapter.count)

        a.requireViewById<View>(R.id.prepinacAuto).performClick()
        assertFalse(nastavenia.autoZalohaZapnuta)
        val kopia = a.requireViewById<View>(R.id.btnZmazKopiu)
        assertEquals(View.VISIBLE, kopia.visibility)
        kopia.performClick()
        assertEquals("servisná kópia zmazaná", toast())
        assertEquals(View.GONE, kopia.visibility)
    }

    @Test
    fun automatickaRazZaDenPriZmeneANajviacStyri() {
        val z = sparuj()
        Parovanie.zistiStav(app)
        cm.setCookie(z.path, "a=1")
        // Seeds four automatic backups named by day with kedy 1 to 4 and cookies a=0, plus a
        // manual one, so the live a=1 counts as a change.
        nastavenia.zalohyJson = JSONArray((1..4).map {
            JSONObject().put("", "${Zalohy.AUTO_PREDPONA}2026-01-0$it").put("kedy", it).put("cookies", "a=0")
        } + JSONObject().put("", "ručná").put("kedy", 0)).toString()

        // The change adds one automatic backup and drops the oldest, day 01, keeping four; the
        // manual backup is not counted toward that limit.
        Zalohy.automatickaAkTreba(app)
        val auto = nazvy().filter { it.startsWith(Zalohy.AUTO_PREDPONA) }
        assertEquals(4, auto.size)
        assertFalse("${Zalohy.AUTO_PREDPONA}2026-01-01" in auto)
        assertTrue("ručná" in nazvy())

        // Do dňa ani bez zmeny cookies sa nová neuloží
        val pred = nastavenia.zalohyJson
        // The first call is on the same day, so nothing is saved. After kedy is reset to 0, the
        // call still saves nothing because the cookies have not changed, but it sets kedy again.
        Zalohy.automatickaAkTreba(app)
        nastavenia.autoZalohaKedy = 0
        Zalohy.automatickaAkTreba(app)
        assertEquals(pred, nastavenia.zalohyJson)
        assertTrue(nastavenia.autoZalohaKedy > 0)
    }

    @Test
    fun servisnaKopiaSifrovaneAObnoviSaPriStarte() {
        val z = sparuj()
        Parovanie.zistiStav(app)
        cm.setCookie(z.path, "relacia=tajna")
        Zalohy.uloz(app, "servis", servisna = true)
        // The service copy lives in the public Documents folder, so it outlives the app's own
        // data.
        val subor = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "kotva-zalohy.bin")
        assertTrue(Zalohy.maKopiu(app))
        // ISO_8859_1 maps every byte to one character, so the raw file can be searched for the
        // cookie name without decode errors.
        assertFalse(String(subor.readBytes(), Charsets.ISO_8859_1).contains("relacia"))

        // With the backup list emptied, starting the main screen is expected to restore it from
        // the service copy.
        nastavenia.zalohyJson = "[]"
        hlavna()
        assertEquals("servis", nazvy().first())
    }

    @Test
    fun platnostPodlaJwtCookie() {
        val z = sparuj()
        Parovanie.zistiStav(app)
        // Builds a three-part token whose middle part is unpadded base64url JSON holding exp in
        // seconds.
        fun jwt(exp: Long) = "e30." + Base64.getUrlEncoder().withoutPadding()
            .encodeToString("{\"exp\":$exp}".toByteArray()) + ".podpis"
        // exp is two days in the past, so this backup is expected to be shown as expired and its
        // restore to warn.
        cm.setCookie(z.path, "t=${jwt(System.currentTimeMillis() / 1000 - 2 * 86_400)}")
        Zalohy.uloz(app, "stará")
        assertTrue(Zalohy.prePrehlad(app).contains("stará (1 položiek, vypršaná)"))
        assertTrue(Zalohy.obnov(app, "stará").contains("POZOR"))

        // Three days plus 60 s ahead keeps the remaining time above three whole days when it is
        // checked. The count is 2 because t is still set.
        cm.setCookie(z.path, "u=${jwt(System.currentTimeMillis() / 1000 + 3 * 86_400 + 60)}")
        Zalohy.uloz(app, "nová")
        assertTrue(Zalohy.prePrehlad(app).contains("nová (2 položiek, platí ešte 3)"))
    }
}
