package sk.velvilor.kotva

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import android.webkit.WebView
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStore
import stubs.Modulo

/** Spoločné kroky štartu a testov: hostiteľ (Robolectric), stand-iny a čakanie na hlavné vlákno. */
object Pomoc {

    /** Stand-in Modula, jeden na beh JVM. */
    val modulo by lazy { Modulo() }
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Keystore stand-in a sieť s internetom, ako ju má tablet. */
    fun pripravHostitela() {
        AndroidKeyStore.zaregistruj()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val schopnosti = ShadowNetworkCapabilities.newInstance()
        shadowOf(schopnosti).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, schopnosti)
    }

    /** Spustí aktivitu z intentu ako Android: po onCreate, ktoré aktivitu ukončí, už nič. */
    @Suppress("UNCHECKED_CAST")
    fun spusti(zamer: Intent): Activity {
        val trieda = Class.forName(zamer.component!!.className) as Class<Activity>
        val ovladac = Robolectric.buildActivity(trieda, zamer).create()
        if (!ovladac.get().isFinishing) ovladac.start().postCreate(null).resume().visible()
        return ovladac.get()
    }

    /** Spustí aktivitu, ktorú daná aktivita otvorila naposledy. */
    fun nasleduj(a: Activity): Activity = spusti(shadowOf(a).nextStartedActivity)

    /** Nechá bežať hlavné vlákno, kým podmienka neplatí (najviac 15 s). */
    fun cakaj(podmienka: () -> Boolean) {
        val koniec = System.currentTimeMillis() + 15_000
        while (!podmienka()) {
            check(System.currentTimeMillis() < koniec) { "podmienka sa nesplnila" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Prvý pohľad daného typu v strome. */
    fun <T : View> najdi(v: View, typ: Class<T>): T? = when {
        typ.isInstance(v) -> typ.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { najdi(v.getChildAt(it), typ) }
        else -> null
    }

    /** Vyplní pole v poslednom dialógu a potvrdí ho. */
    fun vyplnDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        najdi(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
        stlacVDialogu(DialogInterface.BUTTON_POSITIVE)
    }

    /** Stlačí tlačidlo posledného dialógu. */
    fun stlacVDialogu(tlacidlo: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(tlacidlo).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Stlačí klávesy klávesnice s danými popismi. */
    fun stlac(a: Activity, vararg klavesy: String) {
        val klavesnica = a.requireViewById<ViewGroup>(R.id.klavesnica)
        for (k in klavesy) (0 until klavesnica.childCount).map { klavesnica.getChildAt(it) as TextView }
            .first { it.text == k }.performClick()
    }

    /** Posunie hodiny hlavného vlákna a spustí, čo na ten čas čakalo. */
    fun posun(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Čo ukazuje obrazovka: viditeľné pohľady a ich texty. */
    fun obrazovka(a: Activity): String = buildString {
        fun prejdi(v: View, hlbka: Int) {
            if (v.visibility != View.VISIBLE) return
            append("  ".repeat(hlbka)).append(v.javaClass.simpleName)
            if (v is TextView) append(" „").append(v.text).append("“")
            appendLine()
            if (v is ViewGroup) for (i in 0 until v.childCount) prejdi(v.getChildAt(i), hlbka + 1)
        }
        prejdi(a.requireViewById(android.R.id.content), 0)
    }
}

/** Základ testov: hostiteľ pripravený, adresa Modula ukazuje na stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class Zaklad {
    val app get() = Pomoc.app
    val modulo get() = Pomoc.modulo
    lateinit var nastavenia: Nastavenia

    @Before
    fun pripravZaklad() {
        Pomoc.pripravHostitela()
        nastavenia = Nastavenia(app)
        nastavenia.moduloUrl = modulo.adresa
    }

    /** Spáruje tablet vydaným kódom a nastaví mu v Module stránku. */
    fun sparuj(path: String? = "${modulo.adresa}/stranka"): Modulo.Zariadenie {
        check(Parovanie.sparuj(app, modulo.vydajKod()).uspech)
        return modulo.zariadenia.getValue(nastavenia.token).also { it.path = path }
    }

    /** Spustí hlavnú obrazovku a počká na prvú kontrolu stavu. */
    fun hlavna(): HlavnaAktivita {
        val a = Pomoc.spusti(Intent(app, HlavnaAktivita::class.java)) as HlavnaAktivita
        Pomoc.cakaj {
            a.isFinishing || shadowOf(web(a)).run { lastLoadedUrl != null || lastLoadDataWithBaseURL != null }
        }
        return a
    }

    /** Nechá prebehnúť ďalšiu pravidelnú kontrolu stavu (beží nanajvýš jedna naraz). */
    fun kontrola(z: Modulo.Zariadenie) {
        val pred = z.pocetKontrol
        Pomoc.cakaj { z.pocetKontrol > pred || run { Pomoc.posun(20_000); false } }
    }

    fun web(a: Activity): WebView = a.requireViewById(R.id.web)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
}
