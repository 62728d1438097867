/*
 * Builds the advanced screen from saved settings. It has a Modulo address field that is saved only
 * when it starts with https. An unpair button clears the stored token after a confirmation dialog.
 * A line shows the last update result together with Aktualizacia.poslednaCesta.
 */
package sk.velvilor.kotva

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Pokročilé: adresa Modula, odpárovanie a výsledok poslednej aktualizácie. */
class PokrocileAktivita : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.aktivita_pokrocile)
        val nastavenia = Nastavenia(this)

        val pole = requireViewById<EditText>(R.id.adresaModula)
        // A blank saved address shows Parovanie.VYCHODZIE_MODULO, so the field is not empty on
        // first open.
        pole.setText(nastavenia.moduloUrl.ifBlank { Parovanie.VYCHODZIE_MODULO })
        requireViewById<Button>(R.id.btnUlozitAdresu).setOnClickListener {
            val adresa = pole.text.toString().trim().trimEnd('/')
            // Rovnako ako pri párovaní: iba https, inak ostáva stará adresa.
            if (!adresa.startsWith("https://")) {
                Toast.makeText(this, R.string.iba_https, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            nastavenia.moduloUrl = adresa
            Toast.makeText(this, R.string.adresa_ulozena, Toast.LENGTH_SHORT).show()
        }
        requireViewById<Button>(R.id.btnOdparovat).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.odparovat)
                .setMessage(R.string.odparovat_otazka)
                .setPositiveButton(R.string.pokracovat) { _, _ ->
                    // Hlavná obrazovka bez tokenu pri ďalšej kontrole prejde na párovanie.
                    nastavenia.token = ""
                    Toast.makeText(this, R.string.odparovane, Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(R.string.zrusit, null)
                .show()
        }
        // A blank last-update value is shown as a dash, which the tests read as "Posledná
        // aktualizácia: —".
        requireViewById<TextView>(R.id.poslednaAktualizacia).text = getString(
            R.string.posledna_aktualizacia,
            nastavenia.poslednaAktualizacia.ifBlank { "—" }, Aktualizacia.poslednaCesta
        )
    }
}
