package sk.velvilor.kotva

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sk.velvilor.kotva.Pomoc.cakaj
import sk.velvilor.kotva.Pomoc.obrazovka

/**
 * Štart Kotvy v hostiteľovi Robolectric: aktivita LAUNCHER z manifestu, jej obrazovka a log appky.
 * Adresu Modula (stand-in) zadá cez dialóg ako používateľ, vypíše párovací kód a zadá ho.
 */
@RunWith(RobolectricTestRunner::class)
class Spustenie {

    @Test
    fun spusti() {
        ShadowLog.stream = System.out
        Pomoc.pripravHostitela()
        val app = Pomoc.app
        val zamer = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(zamer, 0)!!.activityInfo
        var aktivita: Activity = Pomoc.spusti(zamer.setClassName(app, info.name))
        // Pomoc.spusti stops at onCreate for an activity that finishes itself, so the loop starts
        // whatever that activity launched until one stays open.
        while (aktivita.isFinishing) aktivita = Pomoc.nasleduj(aktivita)
        println("=== ${aktivita.javaClass.simpleName}\n${obrazovka(aktivita)}")

        aktivita.requireViewById<View>(R.id.odkazNastavenia).performClick()
        Pomoc.vyplnDialog(Pomoc.modulo.adresa)
        val kod = Pomoc.modulo.vydajKod()
        println("=== Modulo beží na ${Pomoc.modulo.adresa}, párovací kód: $kod")
        Pomoc.stlac(aktivita, *kod.map { it.toString() }.toTypedArray())
        Pomoc.posun(300)
        cakaj { aktivita.isFinishing }
        aktivita = Pomoc.nasleduj(aktivita)
        val zariadenie = Pomoc.modulo.zariadenia.getValue(Nastavenia(app).token)
        cakaj { zariadenie.telemetria != null }
        println("=== ${aktivita.javaClass.simpleName}\n${obrazovka(aktivita)}")

        // Administrátor v Module určí tabletu stránku; ďalšia kontrola stavu ju načíta.
        zariadenie.path = "${Pomoc.modulo.adresa}/stranka"
        println("=== Modulo: stránka ${zariadenie.path}")
        val web = shadowOf(aktivita.requireViewById<WebView>(R.id.web))
        // The condition is checked before each 20 s advance, so the loop stops as soon as a status
        // check has loaded the page.
        cakaj { web.lastLoadedUrl == zariadenie.path || run { Pomoc.posun(20_000); false } }
    }
}
