package sk.velvilor.kotva

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.net.URI
import java.security.MessageDigest
import java.util.UUID

/**
 * Nastavenia aplikácie: adresa, povolené domény, PIN pre kiosk, token a ďalšie.
 *
 * Ukladajú sa šifrovane (EncryptedSharedPreferences s kľúčom v Android Keystore).
 */
class Nastavenia(ctx: Context) {

    private val prefs = EncryptedSharedPreferences.create(
        ctx,
        "kotva_nastavenia",
        MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /** Hlavná adresa; jej doména je vždy povolená. */
    var url: String
        get() = prefs.getString("url", "") ?: ""
        set(v) = prefs.edit().putString("url", v.trim()).apply()

    /** Ďalšie povolené domény oddelené čiarkou, bodkočiarkou alebo novým riadkom. */
    var povoleneDomeny: String
        get() = prefs.getString("domeny", "") ?: ""
        set(v) = prefs.edit().putString("domeny", v.trim()).apply()

    /** Či je zapnutý režim kiosku. */
    var kioskZapnuty: Boolean
        get() = prefs.getBoolean("kiosk", false)
        set(v) = prefs.edit().putBoolean("kiosk", v).apply()

    /** Režim zámku, predvolene "launcher". */
    var rezimZamku: String
        get() = prefs.getString("rezim_zamku", "launcher") ?: "launcher"
        set(v) = prefs.edit().putString("rezim_zamku", v).apply()

    /** Prístupový token. */
    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v.trim()).apply()

    /** Adresa inštancie Modulo, ukladá sa bez koncovej lomky. */
    var moduloUrl: String
        get() = prefs.getString("modulo", "") ?: ""
        set(v) = prefs.edit().putString("modulo", v.trim().trimEnd('/')).apply()

    /** Zálohy cookies ako JSON pole. */
    var zalohyJson: String
        get() = prefs.getString("cookies_zalohy", "[]") ?: "[]"
        set(v) = prefs.edit().putString("cookies_zalohy", v).apply()

    /** Čas poslednej automatickej zálohy, 0 = ešte nebola. */
    var autoZalohaKedy: Long
        get() = prefs.getLong("auto_zaloha_kedy", 0L)
        set(v) = prefs.edit().putLong("auto_zaloha_kedy", v).apply()

    /** Či je automatická záloha zapnutá. */
    var autoZalohaZapnuta: Boolean
        get() = prefs.getBoolean("auto_zaloha_zapnuta", true)
        set(v) = prefs.edit().putBoolean("auto_zaloha_zapnuta", v).apply()

    /** Posledná aktualizácia. */
    var poslednaAktualizacia: String
        get() = prefs.getString("posledna_aktualizacia", "") ?: ""
        set(v) = prefs.edit().putString("posledna_aktualizacia", v).apply()

    /** Posledná diagnostika. */
    var poslednaDiagnostika: String
        get() = prefs.getString("posledna_diagnostika", "") ?: ""
        set(v) = prefs.edit().putString("posledna_diagnostika", v).apply()

    /** Uloží odtlačok PINu s novou náhodnou soľou. */
    fun nastavPin(pin: String) {
        val sol = UUID.randomUUID().toString()
        prefs.edit().putString("pin_sol", sol).putString("pin_hash", odtlacok(pin, sol)).apply()
    }

    fun overPin(pin: String): Boolean {
        val ulozeny = prefs.getString("pin_hash", null) ?: return pin == VYCHODZI_PIN
        val sol = prefs.getString("pin_sol", "") ?: ""
        return odtlacok(pin, sol) == ulozeny
    }

    /** False = stále platí východzí PIN 0000. */
    fun maVlastnyPin(): Boolean = prefs.getString("pin_hash", null) != null

    private fun odtlacok(pin: String, sol: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$pin|$sol".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Povolí host hlavnej adresy a zadaných domén vrátane ich poddomén. */
    fun jePovolena(adresa: String): Boolean {
        val host = try { URI(adresa).host?.lowercase() } catch (e: Exception) { null }
            ?: return false

        val domeny = mutableListOf<String>()
        try {
            URI(url).host?.lowercase()?.let { domeny.add(it) }
        } catch (e: Exception) { /* neplatná adresa */ }

        povoleneDomeny.split(',', ';', '\n')
            .map { it.trim().lowercase().removePrefix("*.") }
            .filter { it.isNotBlank() }
            .forEach { domeny.add(it) }

        if (domeny.isEmpty()) return false

        // Zhoda s doménou alebo s jej poddoménou.
        return domeny.any { host == it || host.endsWith(".$it") }
    }

    companion object {
        const val VYCHODZI_PIN = "0000"
    }
}
