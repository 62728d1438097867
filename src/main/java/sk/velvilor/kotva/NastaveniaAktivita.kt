/*
 * Builds the kiosk settings screen. onCreate wires each tile and button to an action, and onResume
 * calls vypisStav to refresh every status row, so changes made in the screens opened from here
 * show up when the user returns. Diagnostics and the update check run on plain background threads
 * and post their results back through runOnUiThread. Two fields carry state between actions: the
 * last diagnostic results feed the clipboard text, and the published version found by the update
 * check feeds the version row.
 */
package sk.velvilor.kotva

import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.URI
import sk.velvilor.kotva.databinding.AktivitaNastaveniaBinding

/**
 * Nastavenia kiosku. Hlavné akcie sú dlaždice (zámok, zálohy, obnovenie, PIN);
 * technické položky sú riadky stavu. Pokročilé je skryté za varovaním.
 */
class NastaveniaAktivita : AppCompatActivity() {

    /**
     * Both lateinit fields are assigned at the start of onCreate, before any listener or onResume
     * can read them.
     */
    private lateinit var binding: AktivitaNastaveniaBinding
    private lateinit var nastavenia: Nastavenia

    /** Výsledky poslednej diagnostiky — pridávajú sa ku kopírovaným údajom. */
    private var poslednaDiagnostika: List<Diagnostika.Vysledok> = emptyList()

    /** Verzia appky vydaná na serveri — zistí sa pri kontrole aktualizácie. */
    private var vydanaVerzia: String? = null

    /**
     * Evaluated on every read, so device-owner status is queried fresh each time vypisStav runs
     * rather than cached.
     */
    private val jeSpravca: Boolean
        get() = (getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(packageName)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AktivitaNastaveniaBinding.inflate(layoutInflater)
        setContentView(binding.root)
        nastavenia = Nastavenia(this)

        binding.btnZavriet.setOnClickListener { finish() }

        binding.dlazdicaZamok.setOnClickListener {
            startActivity(Intent(this, ZamokAktivita::class.java))
        }
        binding.dlazdicaZalohy.setOnClickListener {
            startActivity(Intent(this, ZalohyAktivita::class.java))
        }
        // Obnovenie: vráti sa do hlavnej aktivity a vynúti znovu načítanie stránky.
        binding.dlazdicaRefresh.setOnClickListener {
            // CLEAR_TOP brings an existing main activity forward and drops activities above it,
            // and the vynut_nacitanie extra is passed along to it; finish() then closes this
            // screen as well.
            startActivity(
                Intent(this, HlavnaAktivita::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("vynut_nacitanie", true)
            )
            finish()
        }
        binding.dlazdicaPin.setOnClickListener { zmenPin() }

        binding.dlazdicaPokrocile.setOnClickListener { otvorPokrocile() }
        binding.btnDiagnostika.setOnClickListener { spustiDiagnostiku() }
        binding.btnKopirovat.setOnClickListener { skopirujUdaje() }
        // Otvorí systémovú voľbu domovskej appky, ak nejde, celé nastavenia.
        binding.btnDomovska.setOnClickListener {
            // If no activity handles ACTION_HOME_SETTINGS, startActivity throws
            // ActivityNotFoundException, and the general settings screen opens instead.
            try {
                startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            } catch (e: Exception) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
        binding.btnAktualizovat.setOnClickListener { skontrolujAktualizaciu() }

        // A missing extra defaults to false, so the address prompt appears only when the launcher
        // sets prve_spustenie explicitly.
        if (intent.getBooleanExtra("prve_spustenie", false)) {
            Toast.makeText(this, R.string.zadaj_adresu, Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Running this in onResume rather than onCreate picks up changes made in the lock, backup
        // or advanced screens once the user comes back.
        vypisStav()
    }

    /** Vypíše stav siete, zariadenia, zámku, záloh, verzie a PIN-u. */
    private fun vypisStav() {
        // Hlavička: kam kiosk smeruje.
        binding.nazovZariadenia.text = kdeSmerujeme()

        // Sieťové údaje a zariadenie.
        binding.udajIp.text = Siet.ipAdresa() ?: "—"
        binding.udajMac.text = Siet.macAdresa(this) ?: getString(R.string.mac_nedostupna_kratko)
        // When no SSID is returned, the row shows the text from Siet.dovodBezSsid instead of a
        // dash.
        binding.udajSiet.text = Siet.ssid(this) ?: Siet.dovodBezSsid(this)
        binding.udajZariadenie.text = "${Build.MODEL}\nAndroid ${Build.VERSION.RELEASE}"

        // Popis zámku podľa jeho nastavenia.
        binding.stavZamku.setText(ZamokAktivita.popis(nastavenia, jeSpravca))

        val pocetZaloh = Zalohy.zoznam(this).size
        // Zero gets its own string, and any other count picks its plural form and is also
        // formatted into it. For example, 3 backups select the form for 3 and insert the number 3.
        binding.stavZaloh.text = if (pocetZaloh == 0) getString(R.string.zalohy_ziadne)
        else resources.getQuantityString(R.plurals.zalohy_pocet, pocetZaloh, pocetZaloh)
        binding.stavSpravca.setText(if (jeSpravca) R.string.spravca_ano else R.string.spravca_nie)

        // Asks which package answers the default HOME intent. If it is this app, the row says so
        // and the button is hidden. Any exception counts as not being the home app.
        val jeDomovska = try {
            val vzor = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            packageManager.resolveActivity(vzor, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName == packageName
        } catch (e: Exception) {
            false
        }
        vypisVerziu()
        binding.stavDomovska.setText(if (jeDomovska) R.string.domovska_ano else R.string.domovska_nie)
        binding.btnDomovska.visibility = if (jeDomovska) View.GONE else View.VISIBLE

        // PIN: varovanie len pri predvolenom.
        if (nastavenia.maVlastnyPin()) {
            binding.varovaniePin.visibility = View.GONE
        } else {
            // The default PIN is inserted into the warning as a format argument.
            binding.varovaniePin.text = getString(R.string.pin_je_vychodzi, Nastavenia.VYCHODZI_PIN)
            binding.varovaniePin.visibility = View.VISIBLE
        }
    }

    /**
     * Kam kiosk smeruje — len hostname z adresy; ak ho nemožno zistiť,
     * celá adresa.
     */
    private fun kdeSmerujeme(): String {
        if (nastavenia.url.isBlank()) return getString(R.string.nespárované)
        return try {
            // A full address with a scheme yields only its host part. A value without a scheme has
            // a null host, so the whole url is shown. A malformed value throws URISyntaxException
            // and also falls back to the whole url.
            URI(nastavenia.url).host ?: nastavenia.url
        } catch (e: Exception) {
            nastavenia.url
        }
    }

    private fun otvorPokrocile() {
        AlertDialog.Builder(this)
            .setTitle(R.string.akcia_pokrocile)
            .setMessage(R.string.pokrocile_varovanie)
            .setPositiveButton(R.string.pokracovat) { _, _ ->
                startActivity(Intent(this, PokrocileAktivita::class.java))
            }
            .setNegativeButton(R.string.zrusit, null)
            .show()
    }

    private fun zmenPin() {
        val pole = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = getString(R.string.novy_pin)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.zmenit_pin)
            .setView(pole)
            .setPositiveButton(R.string.ulozit) { _, _ ->
                val novy = pole.text.toString()
                // Length is the only check. Fewer than 4 characters shows a toast and the dialog
                // closes without saving.
                if (novy.length < 4) {
                    Toast.makeText(this, R.string.pin_kratky, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                nastavenia.nastavPin(novy)
                // Rerun so the PIN warning reflects the new setting immediately.
                vypisStav()
                Toast.makeText(this, R.string.pin_zmeneny, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.zrusit, null)
            .show()
    }

    private fun spustiDiagnostiku() {
        binding.vysledokDiagnostiky.visibility = View.VISIBLE
        binding.vysledokDiagnostiky.setText(R.string.kontrolujem)
        // Disabled so a second run cannot start while one is in progress. It is re-enabled only
        // inside the runOnUiThread block.
        binding.btnDiagnostika.isEnabled = false
        Thread {
            // Diagnostika beží mimo hlavného vlákna, výsledok sa vypíše na ňom.
            val vysledky = Diagnostika.spusti(this)
            // Each result becomes a check or cross mark with its name, followed by its detail on a
            // new line indented four spaces.
            val text = vysledky.joinToString("\n") { v ->
                (if (v.presiel) "✓ " else "✗ ") + v.nazov + "\n    " + v.detail
            }
            runOnUiThread {
                // Assigned on the UI thread, where skopirujUdaje also runs. Until the first run
                // finishes, the list stays empty.
                poslednaDiagnostika = vysledky
                binding.vysledokDiagnostiky.text = text
                binding.btnDiagnostika.isEnabled = true
            }
        }.start()
    }

    private fun skopirujUdaje() {
        val text = buildString {
            // If diagnostics have not run yet, the empty list is passed here.
            append(Diagnostika.prePoslanie(this@NastaveniaAktivita, poslednaDiagnostika))
            append('\n')
            // K výpisu diagnostiky pridá Wi-Fi sieť a bránu.
            append("Sieť: ${Siet.ssid(this@NastaveniaAktivita) ?: "—"}").append('\n')
            append("Brána: ${Siet.brana(this@NastaveniaAktivita) ?: "—"}")
        }
        val schranka = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the current clipboard content. "Kotva" is the clip label and is not part of the
        // copied text.
        schranka.setPrimaryClip(ClipData.newPlainText("Kotva", text))
        Toast.makeText(this, R.string.skopirovane, Toast.LENGTH_SHORT).show()
    }

    /** Vypíše: ste na poslednej verzii / je dostupná novšia / ešte sa nepýtal. */
    private fun vypisVerziu() {
        val moja = BuildConfig.VERSION_NAME
        val vydana = vydanaVerzia
        // The blank check comes first, so novsiaAko is never reached without a published version.
        // A published version equal to or older than this one both count as current.
        binding.stavVerzia.text = when {
            vydana.isNullOrBlank() -> getString(R.string.verzia_neznama, moja)
            novsiaAko(vydana, moja) -> getString(R.string.verzia_stara, moja, vydana)
            else -> getString(R.string.verzia_aktualna, moja)
        }
    }

    /**
     * Zistí vydanú verziu Kotvy. Ak je novšia než táto, spustí aktualizáciu
     * a jej výsledok ukáže toastom.
     */
    private fun skontrolujAktualizaciu() {
        binding.stavVerzia.setText(R.string.aktualizacia_hladam)
        Thread {
            // A null response or a missing aktualizacia object leaves vydanie null, which also
            // sets vydanaVerzia to null. A missing verzia key yields an empty string. Either case
            // makes the row show the unknown-version text.
            val vydanie = Parovanie.zistiVydanie(this)?.optJSONObject("aktualizacia")
            vydanaVerzia = vydanie?.optString("verzia")
            runOnUiThread { vypisVerziu() }

            // The update is started only when the published version is strictly newer. Otherwise
            // the thread ends after the version row is refreshed.
            if (vydanie == null || !novsiaAko(vydanaVerzia, BuildConfig.VERSION_NAME)) return@Thread

            // Called on this background thread, and its result is shown as a long toast back on
            // the UI thread.
            val vysledok = Aktualizacia.spusti(
                this,
                vydanie.optString("url"),
                vydanie.optString("verzia")
            )
            runOnUiThread { Toast.makeText(this, vysledok, Toast.LENGTH_LONG).show() }
        }.start()
    }

    /** `true`, ak `a` je vyššie verziou než `b` (porovnáva číslicové zložky). */
    private fun novsiaAko(a: String?, b: String): Boolean {
        // Splits on dots, hyphens and plus signs and drops non-numeric parts, so 1.4.0-beta
        // becomes [1, 4, 0].
        fun zlozky(x: String?) = (x ?: "").split('.', '-', '+').mapNotNull { it.toIntOrNull() }
        val (az, bz) = zlozky(a) to zlozky(b)
        // A version with no numeric parts is never newer, and any parsable a beats an unparsable
        // b.
        if (az.isEmpty()) return false
        if (bz.isEmpty()) return true
        // The shorter list is padded with zeros. So 1.2 against 1.2.0 is equal and returns false,
        // while 1.10 against 1.9 compares 10 with 9 and returns true.
        for (i in 0 until maxOf(az.size, bz.size)) {
            val x = az.getOrElse(i) { 0 }
            val y = bz.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

}
