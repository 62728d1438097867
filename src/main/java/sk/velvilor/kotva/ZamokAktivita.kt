/*
 * Shows a kiosk on/off switch and a choice between two lock modes, "pinning" and "launcher",
 * stored as kioskZapnuty and rezimZamku in Nastavenia. Each change is written back at once and
 * refreshes a description, which popis picks from the settings and whether the app is device
 * owner.
 */
package sk.velvilor.kotva

import android.app.admin.DevicePolicyManager
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Zámok: kiosk zapnutý/vypnutý a režim zámku bez správcu (launcher alebo pinning). */
class ZamokAktivita : AppCompatActivity() {

    private lateinit var nastavenia: Nastavenia

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.aktivita_zamok)
        nastavenia = Nastavenia(this)

        val kiosk = requireViewById<CompoundButton>(R.id.prepinacKiosk)
        val rezim = requireViewById<RadioGroup>(R.id.rezimZamku)
        // The controls are filled before the listeners at 41 and 47 are attached, so loading the
        // stored values neither writes them back nor calls Parovanie.oznamKiosk.
        kiosk.isChecked = nastavenia.kioskZapnuty
        rezim.check(if (nastavenia.rezimZamku == "pinning") R.id.rezimPinning else R.id.rezimLauncher)
        vypisPopis()

        kiosk.setOnCheckedChangeListener { _, zapnuty ->
            nastavenia.kioskZapnuty = zapnuty
            // Modulo sa to dozvie hneď, aby ďalší stav zo servera kiosk neprepol späť.
            Parovanie.oznamKiosk(this, zapnuty)
            vypisPopis()
        }
        rezim.setOnCheckedChangeListener { _, id ->
            nastavenia.rezimZamku = if (id == R.id.rezimPinning) "pinning" else "launcher"
            vypisPopis()
        }
    }

    private fun vypisPopis() {
        // Device-owner status is asked anew on each refresh, not cached.
        val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        requireViewById<TextView>(R.id.popisZamku)
            .setText(popis(nastavenia, dpm.isDeviceOwnerApp(packageName)))
    }

    companion object {
        /** Popis zámku podľa jeho nastavenia. */
        fun popis(nastavenia: Nastavenia, jeSpravca: Boolean): Int = when {
            !nastavenia.kioskZapnuty -> R.string.zamok_vypnuty_popis
            jeSpravca -> R.string.zamok_spravca_popis
            nastavenia.rezimZamku == "pinning" -> R.string.zamok_pinning_popis
            else -> R.string.zamok_launcher_popis
        }
    }
}
