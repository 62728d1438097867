package sk.velvilor.kotva

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast

/** Prijíma výsledok tichej inštalácie. */
class StavInstalacie : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // The -999 default falls into the else branch and is reported as a failure with that code.
        val stav = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        val sprava = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""

        val vysledok = when (stav) {
            // Android nedovolil tichú inštaláciu a pýta si potvrdenie — zobraz ho.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val potvrdenie = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                potvrdenie?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Starting an activity from a receiver context needs NEW_TASK. A failed start is
                // ignored, and the result is still recorded as not silent.
                if (potvrdenie != null) try { ctx.startActivity(potvrdenie) } catch (_: Exception) {}
                "Android si vypýtal potvrdenie — tichá inštalácia povolená nebola"
            }
            PackageInstaller.STATUS_SUCCESS -> "aktualizované ticho, bez potvrdenia"
            else -> "inštalácia zlyhala (kód $stav) $sprava".trim()
        }

        Log.i("Kotva", "Inštalácia: $vysledok")
        Nastavenia(ctx).poslednaAktualizacia = vysledok
        // Okamžite sa ohlás na Modulo, nech to vidno hneď.
        Telemetria.posli(ctx.applicationContext)

        // Toast len vtedy, keď inštalácia neprebehla ticho a úspešne.
        if (stav != PackageInstaller.STATUS_SUCCESS) {
            // The toast also appears when confirmation was requested.
            Toast.makeText(ctx, vysledok, Toast.LENGTH_LONG).show()
        }
    }
}
