/*
 * Collects a six-digit pairing code on an on-screen keypad and sends it to Parovanie.sparuj on a
 * background thread. The digits live in kod, and the six dot views in bodky show its length after
 * each change. The flag pracuje blocks key presses and repeat sends while a request runs. Success
 * opens HlavnaAktivita and closes this screen, while failure shakes the dots, clears the code and
 * shows the message. A dialog stores a different https module address in Nastavenia.
 */
package sk.velvilor.kotva

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import sk.velvilor.kotva.databinding.AktivitaParovanieBinding

class ParovacieAktivita : AppCompatActivity() {

    private lateinit var viewBinding: AktivitaParovanieBinding
    /**
     * Holds 0 to 6 digits, and after a failed pairing it is replaced with a new builder.
     */
    private var kod = StringBuilder()
    private val bodky = mutableListOf<View>()
    /**
     * Set when a send starts and reset on the UI thread when its result arrives; while it is true,
     * stlac and odosli return at once.
     */
    private var pracuje = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = AktivitaParovanieBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        postavBodky()
        postavKlavesnicu()

        viewBinding.odkazNastavenia.setOnClickListener { zmenAdresuModula() }
        viewBinding.blokOKotve.setOnClickListener {
            startActivity(Intent(this, OKotveAktivita::class.java))
        }
    }

    private fun postavBodky() {
        val d = resources.displayMetrics.density
        // Sizes are in dp scaled by density, so 18 dp at density 2.0 gives 36 px.
        repeat(6) {
            val bodka = View(this).apply {
                background = getDrawable(R.drawable.bodka)
                layoutParams = LinearLayout.LayoutParams((18 * d).toInt(), (18 * d).toInt()).apply {
                    marginStart = (9 * d).toInt(); marginEnd = (9 * d).toInt()
                }
            }
            bodky.add(bodka)
            viewBinding.bodky.addView(bodka)
        }
    }

    private fun vykresliKod() {
        // Dot i is filled when i < kod.length, so with three digits dots 0–2 are filled and 3–5
        // stay empty.
        bodky.forEachIndexed { i, v ->
            v.background = getDrawable(if (i < kod.length) R.drawable.bodka_plna else R.drawable.bodka)
        }
    }

    /** Krátke „poskočenie" práve naplnenej bodky — potvrdenie číslice. */
    private fun poskocBodka(index: Int) {
        val b = bodky.getOrNull(index) ?: return
        // Growing from 0.4 with overshoot tension 3.2 briefly pushes the dot past full size before
        // it settles at 1.
        b.scaleX = 0.4f; b.scaleY = 0.4f
        b.animate().scaleX(1f).scaleY(1f).setDuration(220)
            .setInterpolator(OvershootInterpolator(3.2f)).start()
    }

    /** Zatrasenie riadka bodiek pri chybnom kóde. */
    private fun zatras() {
        ObjectAnimator.ofFloat(
            viewBinding.bodky, "translationX",
            0f, -22f, 20f, -14f, 12f, -6f, 0f
        ).apply { duration = 420; start() }
    }

    /** Dlaždicová klávesnica s číslicami, mazaním a potvrdením. */
    private fun postavKlavesnicu() {
        // The label text is what stlac dispatches on, so renaming "⌫" or "OK" changes how that key
        // behaves.
        val popisy = listOf(
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "OK"
        )
        val d = resources.displayMetrics.density
        popisy.forEach { popis ->
            val tlacidlo = Button(this).apply {
                text = popis
                textSize = if (popis == "OK") 17f else 26f
                setTextColor(if (popis == "OK") 0xFFFFFFFF.toInt() else 0xFFE2E8F0.toInt())
                background = getDrawable(if (popis == "OK") R.drawable.klaves_ok else R.drawable.klaves)
                stateListAnimator = null // bez stavovej elevácie tlačidla
                layoutParams = GridLayout.LayoutParams().apply {
                    width = (68 * d).toInt(); height = (68 * d).toInt()
                    setMargins((5 * d).toInt(), (5 * d).toInt(), (5 * d).toInt(), (5 * d).toInt())
                    setGravity(android.view.Gravity.CENTER)
                }
                setOnClickListener { stlac(popis, this) }
            }
            viewBinding.klavesnica.addView(tlacidlo)
        }
    }

    private fun stlac(znak: String, tlacidlo: View) {
        if (pracuje) return
        tlacidlo.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        when (znak) {
            "OK" -> odosli()
            "⌫" -> {
                if (kod.isNotEmpty()) kod.deleteCharAt(kod.length - 1)
                viewBinding.hlaska.visibility = View.GONE
                vykresliKod()
            }
            else -> {
                if (kod.length < 6) {
                    kod.append(znak)
                    viewBinding.hlaska.visibility = View.GONE
                    vykresliKod()
                    poskocBodka(kod.length - 1)
                    // po 6. číslici sa kód po krátkej pauze odošle automaticky
                    if (kod.length == 6) {
                        // The pause lets the last dot's pop show before sending. If OK was pressed
                        // first, pracuje makes this call return; if a digit was deleted, it shows
                        // the length error.
                        viewBinding.bodky.postDelayed({ odosli() }, 260)
                    }
                }
            }
        }
    }

    private fun odosli() {
        if (pracuje) return
        // A manual OK with fewer than six digits only shows this message.
        if (kod.length != 6) {
            ukazChybu(getString(R.string.kod_ma_sest))
            return
        }
        pracuje = true
        viewBinding.hlaska.visibility = View.GONE
        // pulzujúci riadok bodiek počas párovania
        val puls = ObjectAnimator.ofFloat(viewBinding.bodky, "alpha", 1f, 0.35f, 1f).apply {
            duration = 900; repeatCount = ObjectAnimator.INFINITE; start()
        }
        // The UI-thread callback resets pracuje, stops the pulse and restores full alpha before
        // either branch, so the keypad works again after success or failure.
        Thread {
            val vysledok = Parovanie.sparuj(this, kod.toString())
            runOnUiThread {
                pracuje = false
                puls.cancel()
                viewBinding.bodky.alpha = 1f
                if (vysledok.uspech) {
                    Toast.makeText(this, vysledok.sprava, Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, HlavnaAktivita::class.java)); finish()
                } else {
                    // A fresh StringBuilder empties the code, so the user retypes all six digits.
                    zatras(); kod = StringBuilder(); vykresliKod(); ukazChybu(vysledok.sprava)
                }
            }
        }.start()
    }

    private fun ukazChybu(text: String) {
        viewBinding.hlaska.text = text
        // Resetting alpha to 0 makes the message fade in again even if it was already visible.
        viewBinding.hlaska.alpha = 0f
        viewBinding.hlaska.visibility = View.VISIBLE
        viewBinding.hlaska.animate().alpha(1f).setDuration(200).start()
    }

    /** Nastavenie adresy modula; prázdna adresa sa nahradí predvolenou. */
    private fun zmenAdresuModula() {
        val n = Nastavenia(this)
        val pole = EditText(this).apply {
            setText(n.moduloUrl.ifBlank { Parovanie.VYCHODZIE_MODULO })
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.ina_adresa_modula)
            .setView(pole)
            .setPositiveButton(R.string.ulozit) { _, _ ->
                val adresa = pole.text.toString().trim().trimEnd('/')
                if (!adresa.startsWith("https://")) {
                    Toast.makeText(this, R.string.iba_https, Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                n.moduloUrl = adresa
            }
            .setNegativeButton(R.string.zrusit, null)
            .show()
    }
}
