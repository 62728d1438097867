/*
 * Downloads an APK over https into the cache directory and hands it to the system installer.
 * spusti checks the address and version, calls stiahni, rejects files under 100_000 bytes, then
 * calls nainstaluj. nainstaluj uses a silent PackageInstaller session when the app is device
 * owner, and an ACTION_VIEW confirmation screen otherwise. spusti does blocking network I/O, so it
 * must not run on the main thread.
 */
package sk.velvilor.kotva

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Stiahne APK z nastavenej https adresy a nainštaluje ho.
 *
 * Ak je Kotva správca zariadenia, inštalácia prebehne ticho; inak systém
 * požiada o potvrdenie.
 */
object Aktualizacia {

    private const val TAG = "Kotva"

    /** Ktorou cestou sa naposledy inštalovalo: ticho, alebo s potvrdením. */
    @Volatile
    var poslednaCesta: String = "—"
        private set

    /** @return čo sa vlastne stalo. */
    fun spusti(ctx: Context, url: String, verzia: String): String {
        if (url.isBlank()) return "nie je nastavené žiadne vydanie"
        if (!url.startsWith("https://")) return "adresa musí byť https"
        // Only an exact match with the running version name stops the update; any other string,
        // older or newer, is downloaded.
        if (verzia == BuildConfig.VERSION_NAME) return "už bežíme na $verzia"

        val subor = File(ctx.cacheDir, "kotva-aktualizacia.apk")
        return try {
            stiahni(url, subor)
            // Príliš malý súbor nie je APK, ale iná odpoveď servera.
            if (subor.length() < 100_000) {
                subor.delete()
                return "stiahnutý súbor je príliš malý — adresa asi nevracia .apk"
            }
            // Returns once installation is handed off, not when it finishes. For example, a
            // 5_500_000-byte file is reported as 5 MB by integer division.
            nainstaluj(ctx, subor)
            "sťahujem $verzia (${subor.length() / 1_048_576} MB), inštalujem"
        } catch (e: Exception) {
            Log.w(TAG, "Aktualizácia zlyhala: ${e.message}")
            // The file is deleted only on failure. On success the confirmation installer still
            // needs to read it through the FileProvider.
            subor.delete()
            "aktualizácia zlyhala: ${e.message}"
        }
    }

    /** Stiahne obsah adresy do súboru [kam]. */
    private fun stiahni(url: String, kam: File) {
        val spojenie = URL(url).openConnection() as HttpURLConnection
        spojenie.requestMethod = "GET"
        spojenie.connectTimeout = 20_000
        spojenie.readTimeout = 120_000
        spojenie.instanceFollowRedirects = true
        try {
            // A non-2xx status throws, so an error body is never written as the APK.
            if (spojenie.responseCode !in 200..299) {
                throw IllegalStateException("server odpovedal ${spojenie.responseCode}")
            }
            FileOutputStream(kam).use { vystup -> spojenie.inputStream.use { it.copyTo(vystup) } }
        } finally {
            spojenie.disconnect()
        }
    }

    /**
     * Správca zariadenia inštaluje ticho, inak sa otvorí systémová inštalácia
     * s potvrdením.
     */
    private fun nainstaluj(ctx: Context, subor: File) {
        val spravca = (ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)
                as? DevicePolicyManager)
            ?.isDeviceOwnerApp(ctx.packageName) == true

        Log.i(TAG, "Inštalujem, správca zariadenia = $spravca")

        if (spravca) {
            // Set before installing, so it records the chosen path even if installation later
            // fails.
            poslednaCesta = "ticho (správca zariadenia)"
            tichoAkoSpravca(ctx, subor)
            return
        }

        // Verejná cesta cez klepnutie
        poslednaCesta = "s potvrdením (bez správcu zariadenia)"
        // getUriForFile throws if no provider with this authority covers the cache directory;
        // spusti catches that.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.subory", subor)
        ctx.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because ctx need not be an Activity. The read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    /**
     * Zapíše APK do inštalačnej relácie a potvrdí ju. Výsledok príde do
     * [StavInstalacie].
     */
    private fun tichoAkoSpravca(ctx: Context, subor: File) {
        val instalator = ctx.packageManager.packageInstaller
        val parametre = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        )

        val sedenie = instalator.createSession(parametre)
        instalator.openSession(sedenie).use { session ->
            try {
                session.openWrite("kotva", 0, subor.length()).use { zapis ->
                    FileInputStream(subor).use { it.copyTo(zapis) }
                    session.fsync(zapis)
                }
            } catch (e: Exception) {
                // Abandoning discards the half-written session. Rethrowing lets spusti report the
                // error and delete the file.
                session.abandon()
                throw e
            }

            val vysledok = Intent(ctx, StavInstalacie::class.java).setPackage(ctx.packageName)
                .putExtra("sedenie", sedenie)
            // The session id as request code keeps one PendingIntent per session. FLAG_MUTABLE
            // lets the installer add its status extras.
            val ciel = PendingIntent.getBroadcast(
                ctx, sedenie, vysledok,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // commit returns immediately, and the result is delivered asynchronously to
            // StavInstalacie.
            session.commit(ciel.intentSender)
        }
    }
}
