/*
 * Keeps named snapshots of a site's cookies as one JSON array string in Nastavenia.zalohyJson and
 * can write a chosen snapshot back into the WebView CookieManager. uloz and zmaz rewrite the whole
 * array, then call odlozKopiu, which copies only entries flagged servisna into an AES-GCM
 * encrypted file in shared Documents. automatickaAkTreba adds automatic snapshots through uloz
 * after pruning older ones. obnovKopiuAkTreba reads that file back only when the stored list is
 * empty. Names are matched case-insensitively, so saving under an existing name replaces that
 * entry.
 */
package sk.velvilor.kotva

import android.content.Context
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Viac pomenovaných záloh VŠETKÝCH  cookies (JSON v [Nastavenia.zalohyJson]).
 * Obnova naroluje celú konzistentnú sadu naspäť do WebView.
 */
object Zalohy {

    /**
     * Built by zoznam for display; it carries no cookie values, which stay only in the JSON.
     */
    data class Zaznam(
        val nazov: String,
        val adresa: String,
        val kedy: Long,        // kedy bola záloha urobená (epoch ms)
        val platiDo: Long,     // 0 = odhad platnosti neznámy
        val poloziek: Int,
        val servisna: Boolean  // zahrnutá do odloženej servisnej kópie
    )

    private const val STROP = 10  // max. počet uložených záloh
    private const val SUBOR = "kotva-zalohy.bin"   // odložená kópia v Dokumentoch
    /**
     * Includes the new entry, so automatickaAkTreba keeps AUTO_STROP - 1 older automatic entries
     * before saving.
     */
    private const val AUTO_STROP = 4           // auto-zálohy: max 4
    private const val DEN_MS = 24L * 60 * 60 * 1000

    // Automatické zálohy prihlásenia dostávajú meno s fixnou predponou, podľa ktorej
    // ich app rozozná.
    const val AUTO_PREDPONA = "automatická "
    /**
     * Minute precision; a second automatic save in the same minute would replace the first in
     * uloz.
     */
    private fun autoMeno(): String =
        AUTO_PREDPONA + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
    private fun jeAutomaticka(meno: String): Boolean =
        meno.startsWith(AUTO_PREDPONA, ignoreCase = true)

    /**
     * Any parse failure yields an empty list; missing fields take the opt defaults.
     */
    fun zoznam(ctx: Context): List<Zaznam> = try {
        val pole = JSONArray(Nastavenia(ctx).zalohyJson)
        (0 until pole.length()).map {
            val o = pole.getJSONObject(it)
            Zaznam(o.optString(""), o.optString("adresa"),
                o.optLong("kedy"), o.optLong("plati_do"),
                o.optInt("poloziek"), o.optBoolean("servisna"))
        }
    } catch (e: Exception) { emptyList() }

    /** Stručný prehľad záloh (bez cookie hodnôt). */
    fun prePrehlad(ctx: Context): String =
        zoznam(ctx).joinToString("; ") { z ->
            val platnost = if (z.platiDo > 0) {
                // Integer division truncates toward zero: 36 h left gives 1, 20 h left gives 0,
                // and 20 h past also gives 0, so the count is negative only after a full day past
                // expiry.
                val dni = (z.platiDo - System.currentTimeMillis()) / DEN_MS
                when {
                    dni < 0 -> ", vypršaná"
                    dni == 0L -> ", platí dnes"
                    else -> ", platí ešte $dni"
                }
            } else ""
            "${z.nazov} (${z.poloziek} položiek$platnost)"
        }

    /** Uloží cookies z aktuálnej adresy pod názvom. Pri dosiahnutí stropu zmaže najstaršiu
     *  automatickú zálohu, a ak žiadna nie je, prvú v zozname. */
    fun uloz(ctx: Context, nazov: String, servisna: Boolean = false): String {
        val n = Nastavenia(ctx)
        val adresa = n.url.ifBlank { return "nie je nastavená adresa" }
        // getCookie gives null when the address has no cookies, ending the save with a message.
        val cookies = CookieManager.getInstance().getCookie(adresa)
            ?: return "na tejto adrese nie sú žiadne cookies"
        // Names are cut to 40 characters before being compared with existing ones.
        val meno = nazov.trim().ifBlank { "záloha" }.take(40)
        val pole = try { JSONArray(n.zalohyJson) } catch (e: Exception) { JSONArray() }
        // prepíš existujúcu s rovnakým názvom
        val nove = JSONArray()
        for (i in 0 until pole.length()) {
            val o = pole.getJSONObject(i)
            if (!o.optString("").equals(meno, ignoreCase = true)) nove.put(o)
        }
        // oklieštenie na STROP: vypustí najstaršiu automatickú zálohu; ak žiadna nie je,
        // vypustí prvú v zozname.
        while (nove.length() >= STROP) {
            // Among automatic entries with kedy 5 and 3, the one with 3 is dropped; with no
            // automatic entry indexy is empty and index 0 goes. Removal runs until below STROP, so
            // after the append the list holds at most STROP.
            val indexy = (0 until nove.length())
                .filter { jeAutomaticka(nove.getJSONObject(it).optString("")) }
            val najstarsi = indexy
                .minByOrNull { nove.getJSONObject(it).optLong("kedy") }
            nove.remove(najstarsi ?: 0)
        }
        nove.put(JSONObject().apply {
            put("", meno)
            put("adresa", adresa)
            put("cookies", cookies)
            put("kedy", System.currentTimeMillis())
            // Reads the address's cookies again rather than using the string captured above.
            put("plati_do", odhadniPlatnost(adresa))
            // Counts ';'-separated parts, e.g. "a=1; b=2" gives 2.
            put("poloziek", cookies.split(';').size)
            put("servisna", servisna)
        })
        n.zalohyJson = nove.toString()
        // Runs after the store so the encrypted copy mirrors exactly the saved list.
        odlozKopiu(ctx, n.zalohyJson)
        return "zálohované ako „$meno“ (${cookies.split(';').size} položiek)"
    }

    /** Raz za 24 h (ak je zapnutá) uloží cookies ako automatickú zálohu; z doterajších
     *  automatických ponechá 3 najnovšie. Ak sa cookies od poslednej automatickej
     *  nezmenili, nič neukladá, iba posunie čas poslednej kontroly. */
    fun automatickaAkTreba(ctx: Context) {
        val n = Nastavenia(ctx)
        if (!n.autoZalohaZapnuta) return
        // autoZalohaKedy also advances when nothing is saved, so each check waits a full day after
        // the previous one.
        if (System.currentTimeMillis() - n.autoZalohaKedy < DEN_MS) return  // ešte netreba
        val adresa = n.url.ifBlank { return }
        val cookies = CookieManager.getInstance().getCookie(adresa) ?: return
        if (cookies.isBlank()) return
        // Exact string comparison with the newest automatic entry; an unchanged set only moves the
        // check time.
        if (cookies == posledneAutoCookies(ctx)) {
            n.autoZalohaKedy = System.currentTimeMillis()
            return
        }
        // z automatických záloh ostanú najviac 3 najnovšie + táto nová = AUTO_STROP
        val pole = try { JSONArray(n.zalohyJson) } catch (e: Exception) { JSONArray() }
        val vsetky = (0 until pole.length()).map { pole.getJSONObject(it) }
        val automaticke = vsetky
            .filter { jeAutomaticka(it.optString("")) }
            .sortedBy { it.optLong("kedy") }  // najstaršie prvé
        // Sorted oldest first, dropLast(3) leaves the names to remove: with 5 automatic entries
        // the 2 oldest go, with 3 or fewer none.
        val nadbytocne = automaticke.dropLast(AUTO_STROP - 1).map { it.optString("") }.toSet()
        if (nadbytocne.isNotEmpty()) {
            val nove = JSONArray()
            for (i in 0 until pole.length()) {
                val o = pole.getJSONObject(i)
                // Removal here is by exact, case-sensitive name, unlike the matching in uloz and
                // zmaz.
                if (o.optString("") !in nadbytocne) nove.put(o)
            }
            // Written without odlozKopiu; the uloz call below writes again and refreshes the
            // encrypted copy.
            n.zalohyJson = nove.toString()
        }
        uloz(ctx, autoMeno())
        n.autoZalohaKedy = System.currentTimeMillis()
        Log.i("", "Automatická záloha prihlásenia hotová")
    }

    /** Cookies najnovšej automatickej zálohy. */
    private fun posledneAutoCookies(ctx: Context): String? = try {
        // Any parse failure gives null, which never equals a non-blank cookie string, so the save
        // proceeds.
        val pole = JSONArray(Nastavenia(ctx).zalohyJson)
        (0 until pole.length())
            .map { pole.getJSONObject(it) }
            .filter { jeAutomaticka(it.optString("")) }
            .maxByOrNull { it.optLong("kedy") }
            ?.optString("cookies")
    } catch (e: Exception) { null }

    /** Naroluje celú sadu cookies zo zálohy do WebView. */
    fun obnov(ctx: Context, nazov: String): String {
        val n = Nastavenia(ctx)
        val pole = try { JSONArray(n.zalohyJson) } catch (e: Exception) { return "žiadne zálohy" }
        if (pole.length() == 0) return "žiadne zálohy"
        val hladane = nazov.trim()
        var najdena: JSONObject? = null
        // The loop does not stop at a match, so the last matching entry wins; a blank name matches
        // every entry and picks the last.
        for (i in 0 until pole.length()) {
            val o = pole.getJSONObject(i)
            // prázdny názov = posledná záloha v zozname
            if (hladane.isBlank() || o.optString("").equals(hladane, ignoreCase = true))
                najdena = o
        }
        val z = najdena ?: return "„$hladane“ neexistuje"
        val cm = CookieManager.getInstance()
        val adresa = z.optString("adresa")
        // Each "name=value" part is set separately for the address stored with the entry.
        for (kus in z.optString("cookies").split(';')) {
            val c = kus.trim()
            if (c.isNotEmpty()) cm.setCookie(adresa, c)
        }
        // flush pushes the restored cookies to persistent storage.
        cm.flush()
        val platiDo = z.optLong("plati_do")
        // A plati_do of 0 means unknown and falls outside the range starting at 1, so only a known
        // past estimate adds the warning.
        val poznamka = if (platiDo in 1 until System.currentTimeMillis())
            " — POZOR, platnosť už vypršala, prihlásenie zrejme nebude fungovať" else ""
        return "obnovené zo zálohy „${z.optString("")}“$poznamka"
    }

    /**
     * Removes every case-insensitive match of the trimmed name and rewrites the list even when
     * nothing matched.
     */
    fun zmaz(ctx: Context, nazov: String): String {
        val n = Nastavenia(ctx)
        val pole = try { JSONArray(n.zalohyJson) } catch (e: Exception) { return "žiadne zálohy" }
        val nove = JSONArray(); var zmazane = 0
        for (i in 0 until pole.length()) {
            val o = pole.getJSONObject(i)
            if (o.optString("").equals(nazov.trim(), ignoreCase = true)) zmazane++
            else nove.put(o)
        }
        n.zalohyJson = nove.toString()
        odlozKopiu(ctx, n.zalohyJson)
        return if (zmazane > 0) "zmazaná záloha „$nazov“" else "„$nazov“ neexistuje"
    }

    // ---------- servisná kópia: vlastný súbor v Dokumentoch, AES-GCM ----------
    // Drží servisné zálohy šifrované kľúčom odvodeným z android_id.

    private fun kluc(ctx: Context): SecretKey {
        // The key depends only on this id, so a file written under a different id fails to decrypt
        // in obnovKopiuAkTreba.
        val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // SHA-256 gives 32 bytes, used directly as an AES-256 key.
        val zaklad = MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
        return SecretKeySpec(zaklad, "AES")
    }

    /**
     * Failures are only logged, so the stored list is unaffected by an error here.
     */
    private fun odlozKopiu(ctx: Context, json: String) {
        try {
            val vsetky = JSONArray(json)
            val servisne = JSONArray()
            for (i in 0 until vsetky.length()) {
                val o = vsetky.getJSONObject(i)
                if (o.optBoolean("servisna")) servisne.put(o)
            }
            // With no flagged entries the file is deleted instead of keeping stale entries.
            if (servisne.length() == 0) { zmazKopiu(ctx); return }
            odlozSurovo(ctx, servisne.toString())
        } catch (e: Exception) { Log.d("", "${e.message}") }
    }

    /** Zmaže odložený súbor servisnej kópie. */
    fun zmazKopiu(ctx: Context): String = try {
        val f = subor(ctx)
        if (f.exists() && f.delete()) "servisná kópia zmazaná" else "žiadna servisná kópia"
    } catch (e: Exception) { "${e.message}" }

    fun maKopiu(ctx: Context): Boolean = try { subor(ctx).exists() } catch (e: Exception) { false }

    private fun odlozSurovo(ctx: Context, json: String) {
        try {
            // No IV is passed, so init generates one; sifra.iv reads it back after encryption.
            val sifra = Cipher.getInstance("AES/GCM/NoPadding")
            sifra.init(Cipher.ENCRYPT_MODE, kluc(ctx))
            val telo = sifra.doFinal(json.toByteArray(Charsets.UTF_8))
            // Layout is the IV followed by ciphertext with the 128-bit tag appended, split again
            // at offset 12 when reading.
            subor(ctx).writeBytes(sifra.iv + telo)   // prvých 12 B = IV
        } catch (e: Exception) { Log.d("", "${e.message}") }
    }

    /** Obnoví zálohy z odloženej kópie, ak je zoznam záloh prázdny. */
    fun obnovKopiuAkTreba(ctx: Context) {
        val n = Nastavenia(ctx)
        // "[]" has length 2 and counts as empty; anything longer is left untouched.
        if (n.zalohyJson.trim().length > 2) return  // niečo je, nechaj tak
        try {
            val f = subor(ctx)
            if (!f.exists()) return
            val vsetko = f.readBytes()
            // A file too short to hold IV and data is ignored; a failed tag check throws and is
            // only logged.
            if (vsetko.size < 13) return
            val sifra = Cipher.getInstance("AES/GCM/NoPadding")
            // 128-bit tag, with the IV taken from bytes 0 to 11 as odlozSurovo writes them.
            sifra.init(Cipher.DECRYPT_MODE, kluc(ctx), GCMParameterSpec(128, vsetko, 0, 12))
            val telo = String(sifra.doFinal(vsetko, 12, vsetko.size - 12), Charsets.UTF_8)
            // Parsed only to reject non-array content before it replaces the stored list.
            JSONArray(telo)  // sanita
            n.zalohyJson = telo
            Log.i("", "Zálohy obnovené z odloženej kópie")
        } catch (e: Exception) { Log.d("", "${e.message}") }
    }

    /**
     * Lives in shared Documents rather than app-private storage; a failed mkdirs surfaces later as
     * an exception inside callers' try blocks.
     */
    private fun subor(ctx: Context): File {
        val priecinok = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "")
        if (!priecinok.exists()) priecinok.mkdirs()
        return File(priecinok, SUBOR)
    }

    /** Odhad, kedy záloha prestane platiť: najneskorší `exp` cookie, ktorá je JWT. 0 = neznámy. */
    private fun odhadniPlatnost(adresa: String): Long =
        (CookieManager.getInstance().getCookie(adresa) ?: "").split(';').mapNotNull { kus ->
            val casti = kus.substringAfter('=').trim().split('.')
            // Only cookie values with exactly three '.'-separated parts are read as a JWT.
            if (casti.size != 3) return@mapNotNull null
            try {
                // The middle part is URL-safe Base64 JSON; exp in seconds becomes milliseconds,
                // e.g. 2000 gives 2000000, and the largest over all cookies is kept, or 0 when
                // none qualify.
                JSONObject(String(Base64.getUrlDecoder().decode(casti[1]), Charsets.UTF_8))
                    .optLong("exp").takeIf { it > 0 }?.times(1000)
            } catch (e: Exception) { null }
        }.maxOrNull() ?: 0L
}
