/*
 * Shows a numeric keypad, collects up to ten digits and closes with RESULT_OK only when
 * Nastavenia.overPin accepts them. The cancel button finishes without setting a result. pin holds
 * the digits and bodky holds one dot view per digit, and each key press updates both, so the dot
 * count follows pin.length. A wrong PIN shakes the dot row, shows hlaska and resets both to empty.
 * The next key press hides hlaska again.
 */
package sk.velvilor.kotva

import android.animation.ObjectAnimator
import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import sk.velvilor.kotva.databinding.AktivitaPinBinding

class PinAktivita : AppCompatActivity() {

    private lateinit var viewBinding: AktivitaPinBinding
    /**
     * It is a var because over() replaces it with a fresh builder after a wrong PIN.
     */
    private var pin = StringBuilder()
    private val bodky = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = AktivitaPinBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        postavKlavesnicu()
        viewBinding.verzia.text = getString(R.string.verzia_appky, BuildConfig.VERSION_NAME)
        viewBinding.zrusit.setOnClickListener { finish() }
    }

    private fun postavKlavesnicu() {
        // Buttons are added to klavesnica in this list order. stlac matches the labels ⌫ and OK
        // literally, so changing either label here needs the same change there.
        val klavesy = listOf("1","2","3","4","5","6","7","8","9","⌫","0","OK")
        val hustota = resources.displayMetrics.density
        for (klaves in klavesy) {
            val btn = Button(this).apply {
                text = klaves
                textSize = if (klaves == "OK") 17f else 26f
                setTextColor(if (klaves == "OK") 0xFFFFFFFF.toInt() else 0xFFE2E8F0.toInt())
                background = getDrawable(
                    if (klaves == "OK") R.drawable.klaves_ok else R.drawable.klaves
                )
                // Removing the state list animator drops Button's default press elevation
                // animation, so only the custom backgrounds show.
                stateListAnimator = null
                layoutParams = GridLayout.LayoutParams().apply {
                    // Sizes are dp converted to pixels, e.g. on a 2.0-density screen 66 dp becomes
                    // 132 px and the margin 10 px.
                    width = (66 * hustota).toInt()
                    height = (66 * hustota).toInt()
                    setMargins((5 * hustota).toInt(), (5 * hustota).toInt(), (5 * hustota).toInt(), (5 * hustota).toInt())
                    setGravity(Gravity.CENTER)
                }
                setOnClickListener { stlac(klaves, this) }
            }
            viewBinding.klavesnica.addView(btn)
        }
    }

    private fun stlac(znak: String, btn: View) {
        btn.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        viewBinding.hlaska.visibility = View.INVISIBLE
        when (znak) {
            "OK" -> over()
            "⌫" -> {
                // Backspace on an empty PIN does nothing, which keeps the dot list from going out
                // of step.
                if (pin.isNotEmpty()) {
                    pin.deleteCharAt(pin.length - 1)
                    uberBodku()
                }
            }
            else -> {
                // At ten digits, further presses are ignored and add no dot.
                if (pin.length < 10) {
                    pin.append(znak)
                    pridajBodku()
                }
            }
        }
    }

    private fun pridajBodku() {
        val h = resources.displayMetrics.density
        val bodka = View(this).apply {
            background = getDrawable(R.drawable.bodka_plna)
            layoutParams = LinearLayout.LayoutParams((16 * h).toInt(), (16 * h).toInt()).apply {
                marginStart = (7 * h).toInt(); marginEnd = (7 * h).toInt()
            }
            // The dot starts at 40% size and the animation below pops it to full size with an
            // overshoot.
            scaleX = 0.4f; scaleY = 0.4f
        }
        bodky.add(bodka)
        viewBinding.bodky.addView(bodka)
        bodka.animate().scaleX(1f).scaleY(1f).setDuration(200)
            .setInterpolator(OvershootInterpolator(3.2f)).start()
    }

    private fun uberBodku() {
        // removeLastOrNull returns null on an empty list, so nothing is removed from the row in
        // that case.
        bodky.removeLastOrNull()?.let { viewBinding.bodky.removeView(it) }
    }

    private fun over() {
        val nast = Nastavenia(this)
        if (nast.overPin(pin.toString())) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            // Zlý PIN — trasenie + vymazanie
            ObjectAnimator.ofFloat(viewBinding.bodky, "translationX",
                0f, -20f, 18f, -12f, 10f, -5f, 0f).apply {
                // The seven offsets play over 400 ms, swinging the dot row left and right and
                // settling back at 0.
                duration = 400; start()
            }
            viewBinding.hlaska.visibility = View.VISIBLE
            // pin, the dot list and the visible dots are all cleared together, so the next digit
            // starts a fresh entry with one dot.
            pin = StringBuilder(); bodky.clear(); viewBinding.bodky.removeAllViews()
        }
    }
}
