/*
 * Manages cookie backups; every action goes through Zalohy. Its text result is shown as a toast by
 * ukaz, which then rebuilds the list, so the list always reflects Zalohy after an action. The
 * auto-backup switch writes straight to settings on each change.
 */
package sk.velvilor.kotva

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Zálohy cookies: zoznam, uloženie, obnova, zmazanie, automatická záloha a servisná kópia. */
class ZalohyAktivita : AppCompatActivity() {

    /**
     * Set in onCreate before any listener or obnovZoznam uses it.
     */
    private lateinit var zoznam: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.aktivita_zalohy)
        val nastavenia = Nastavenia(this)
        zoznam = requireViewById(R.id.zoznam)

        requireViewById<CompoundButton>(R.id.prepinacAuto).apply {
            isChecked = nastavenia.autoZalohaZapnuta
            setOnCheckedChangeListener { _, zapnuta -> nastavenia.autoZalohaZapnuta = zapnuta }
        }
        requireViewById<Button>(R.id.btnNova).setOnClickListener { novaZaloha() }
        requireViewById<Button>(R.id.btnZmazKopiu).setOnClickListener { ukaz(Zalohy.zmazKopiu(this)) }
        zoznam.setOnItemClickListener { _, _, poloha, _ ->
            val nazov = Zalohy.zoznam(this)[poloha].nazov
            AlertDialog.Builder(this)
                .setTitle(nazov)
                .setPositiveButton(R.string.obnovit) { _, _ -> ukaz(Zalohy.obnov(this, nazov)) }
                .setNeutralButton(R.string.zmazat) { _, _ -> ukaz(Zalohy.zmaz(this, nazov)) }
                .setNegativeButton(R.string.zrusit, null)
                .show()
        }
        obnovZoznam()
    }

    private fun novaZaloha() {
        val pole = EditText(this).apply { hint = getString(R.string.nazov_zalohy) }
        AlertDialog.Builder(this)
            .setTitle(R.string.nova_zaloha)
            .setView(pole)
            .setPositiveButton(R.string.ulozit) { _, _ -> ukaz(Zalohy.uloz(this, pole.text.toString())) }
            .setNegativeButton(R.string.zrusit, null)
            .show()
    }

    /** Výsledok ako toast a obnovený zoznam. */
    private fun ukaz(vysledok: String) {
        Toast.makeText(this, vysledok, Toast.LENGTH_LONG).show()
        obnovZoznam()
    }

    private fun obnovZoznam() {
        // Times show as day.month.year with a 24-hour clock, with no leading zeros on day and
        // month.
        val format = SimpleDateFormat("d.M.yyyy HH:mm", Locale.US)
        zoznam.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            Zalohy.zoznam(this).map { "${it.nazov} — ${it.poloziek} položiek, ${format.format(Date(it.kedy))}" })
        // The button for deleting the service copy is visible only while Zalohy.maKopiu reports
        // one.
        requireViewById<Button>(R.id.btnZmazKopiu).visibility =
            if (Zalohy.maKopiu(this)) View.VISIBLE else View.GONE
    }
}
