package sk.velvilor.kotva

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.TimeZone

/** Informácie o sieti a stave tohto zariadenia. */
object Siet {

    /** WiFi MAC adresa — dostupná iba ak je aplikácia správca zariadenia.
     *  Bez správcu vrátime null, nikdy neposielame vymyslenú/generickú hodnotu. */
    fun macAdresa(ctx: Context): String? {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return null
        val admin = ComponentName(ctx, SpravcaZariadenia::class.java)
        // Only the device owner may read the MAC. Any other app gets null before the call, and a
        // SecurityException also gives null.
        if (!dpm.isDeviceOwnerApp(ctx.packageName)) return null
        return try {
            // Blank values and the all-zeros placeholder become null, so a generic address is
            // never reported.
            dpm.getWifiMacAddress(admin)?.takeIf { it.isNotBlank() && it != "02:00:00:00:00:00" }
        } catch (_: SecurityException) { null }
    }

    /** Lokálna IPv4 adresa tohto zariadenia. */
    fun ipAdresa(): String? = try {
        // The first IPv4 address on any up, non-loopback interface wins. With several interfaces,
        // the result depends on enumeration order.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull()?.hostAddress
    } catch (_: Exception) { null }

    /** Názov pripojenej Wi-Fi siete (SSID), alebo null keď nie je dostupný. */
    fun ssid(ctx: Context): String? = try {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // The SSID comes wrapped in double quotes, so they are trimmed before the checks below.
        val s = wm?.connectionInfo?.ssid?.trim('"')
        // "<unknown ssid>" is the platform placeholder when the name is hidden, so it is treated
        // as missing.
        if (!s.isNullOrBlank() && s != "<unknown ssid>") s else null
    } catch (_: Exception) { null }

    /** Dôvod, prečo nie je SSID dostupné. */
    fun dovodBezSsid(ctx: Context): String {
        // Checks run in order and report the first missing prerequisite. "—" means every check
        // passed.
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        if (dpm?.isDeviceOwnerApp(ctx.packageName) != true) return "bez správcu"
        if (ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return "bez oprávnenia"
        }
        if (!polohaZapnuta(ctx)) return "vypnutá poloha"
        return "—"
    }

    /** Je v systéme zapnutá poloha? */
    fun polohaZapnuta(ctx: Context): Boolean = try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        lm?.isLocationEnabled == true
    } catch (_: Exception) { false }

    /** Ako správca zariadenia si appka udelí povolenie ACCESS_FINE_LOCATION,
     *  potrebné na čítanie SSID. */
    fun zabezpecPravoNaSiet(ctx: Context) {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager ?: return
        if (!dpm.isDeviceOwnerApp(ctx.packageName)) return
        try {
            // A grant made by the device owner needs no user prompt. Failures are logged, not
            // thrown.
            dpm.setPermissionGrantState(
                ComponentName(ctx, SpravcaZariadenia::class.java),
                ctx.packageName,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        } catch (e: Exception) {
            android.util.Log.w("Kotva", "Oprávnenie na sieť sa nepodarilo udeliť: ${e.message}")
        }
    }

    /** Sieťový operátor (názov) + či je v roamingu. */
    fun operator(ctx: Context): String? = try {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val meno = tm?.networkOperatorName?.takeIf { it.isNotBlank() }
        val roaming = tm?.isNetworkRoaming == true
        // Without an operator name the result is null, even when roaming.
        meno?.let { if (roaming) "$it (roaming)" else it }
    } catch (_: Exception) { null }

    /** Brána (DHCP gateway adresa) na Wi-Fi. */
    fun brana(ctx: Context): String? = try {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val g = wm?.dhcpInfo?.gateway ?: 0
        if (g == 0) null else "${g and 0xff}.${g shr 8 and 0xff}.${g shr 16 and 0xff}.${g shr 24 and 0xff}"
    } catch (_: Exception) { null }

    /** Je zariadenie online? Overuje, či má aktívna sieť schopnosť pripojenia na internet. */
    fun jeOnline(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val siet = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(siet) ?: return false
        // This checks only the declared INTERNET capability, not whether traffic actually reaches
        // the internet.
        caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Exception) { false }

    /** Stav batérie 0–100 %. */
    fun bateria(ctx: Context): Int? = try {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? android.os.BatteryManager
        val percenta = bm?.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Values outside 0..100 become null.
        percenta?.takeIf { it in 0..100 }
    } catch (_: Exception) { null }

    fun nabija(ctx: Context): Boolean = try {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as? android.os.BatteryManager
        bm?.isCharging == true
    } catch (_: Exception) { false }

    /** Telemetria pre správu zariadenia. */
    fun telemetria(ctx: Context): Map<String, Any?> = mapOf(
        "ip" to ipAdresa(),
        "mac" to macAdresa(ctx),
        "ssid" to ssid(ctx),
        // dôvod prečo žiadny sieťový názov — len ak ssid nedostupné, aby bolo jasné PREČO
        "ssid_dovod" to if (ssid(ctx) == null) dovodBezSsid(ctx) else null,
        "operator" to operator(ctx),                // sieťový operátor + roaming
        "diagnostika" to Nastavenia(ctx).poslednaDiagnostika.takeIf { !it.isNullOrBlank() },
        "brana" to brana(ctx),                     // brána (DHCP gateway)
        "model" to android.os.Build.MODEL,
        "vyrobca" to android.os.Build.MANUFACTURER,
        "android" to android.os.Build.VERSION.RELEASE,
        "appka" to BuildConfig.VERSION_NAME,
        "bateria" to bateria(ctx),
        "nabija" to nabija(ctx),
        "uptime_s" to (android.os.SystemClock.elapsedRealtime() / 1000),   // čas od štartu v sekundách
        "kiosk" to Nastavenia(ctx).kioskZapnuty,
        "zalohy" to Zalohy.prePrehlad(ctx),
        "spravca_zariadenia" to ((ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager)
            ?.isDeviceOwnerApp(ctx.packageName) == true),   // či je appka správca zariadenia
        "webview" to webViewVerzia(ctx),           // verzia WebView enginu
        "teplota" to teplotaBaterie(ctx),          // teplota batérie °C
        "pamat_volna_mb" to pamatVolnaMb(ctx),     // voľná RAM
        "pamat_celkom_mb" to pamatCelkomMb(ctx),   // celková RAM
        "miesto_volne_gb" to miestoVolneGb(ctx),   // voľné miesto na internom úložisku
        "miesto_celkom_gb" to miestoCelkomGb(ctx), // celková veľkosť internej pamäte
        "jadier" to Runtime.getRuntime().availableProcessors(),   // počet CPU jadier
        "obrazovka" to obrazovka(ctx),             // rozlíšenie displeja + hustota
        "pasmo" to TimeZone.getDefault().id,       // nastavené IANA pásmo panela
        "odchylka_s" to (Parovanie.odchylkaHodin / 1000),   // odchýlka hodín panela v sekundách
        "posledna_aktualizacia" to Nastavenia(ctx).poslednaAktualizacia.takeIf { !it.isNullOrBlank() }
    )

    /** Verzia systémového WebView enginu (hlavný segment, napr. "120"). */
    fun webViewVerzia(ctx: Context): String? = try {
        // The text before the first dot is kept, so "120.0.6099" becomes "120". A version with no
        // dot is returned whole.
        android.webkit.WebView.getCurrentWebViewPackage()?.versionName?.substringBefore('.')
    } catch (_: Exception) { null }

    /** Teplota batérie v °C. */
    fun teplotaBaterie(ctx: Context): Double? = try {
        val intent = ctx.registerReceiver(null, android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
        val desatiny = intent?.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
        // EXTRA_TEMPERATURE is in tenths of a degree, so 253 becomes 25.3. The -1 default and any
        // non-positive value give null.
        if (desatiny > 0) desatiny / 10.0 else null
    } catch (_: Exception) { null }

    private fun pamat(ctx: Context): android.app.ActivityManager.MemoryInfo? = try {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
        // If the service is missing, a MemoryInfo with default zero fields is returned, not null.
        android.app.ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
    } catch (_: Exception) { null }

    /** Voľná pamäť v MB. */
    fun pamatVolnaMb(ctx: Context): Long? = pamat(ctx)?.let { it.availMem / (1024 * 1024) }

    /** Celková RAM v MB. */
    fun pamatCelkomMb(ctx: Context): Long? = pamat(ctx)?.let { it.totalMem / (1024 * 1024) }

    private fun disk(ctx: Context): android.os.StatFs? = try {
        // StatFs on filesDir measures the partition that holds the app's internal files.
        android.os.StatFs(ctx.filesDir.absolutePath)
    } catch (_: Exception) { null }

    // bajty na GB zaokrúhlené na jedno desatinné miesto
    private fun bytyNaGb(bytes: Long): Double = Math.round(bytes / (1024.0 * 1024.0 * 1024.0) * 10.0) / 10.0

    /** Voľné miesto na internom úložisku v GB. */
    fun miestoVolneGb(ctx: Context): Double? = disk(ctx)?.let { bytyNaGb(it.availableBytes) }

    /** Celková veľkosť internej pamäte v GB. */
    fun miestoCelkomGb(ctx: Context): Double? = disk(ctx)?.let { bytyNaGb(it.totalBytes) }

    /** Rozlíšenie displeja + hustota, napr. "1920×1080 @ 320 dpi". */
    fun obrazovka(ctx: Context): String? = try {
        val m = ctx.resources.displayMetrics
        "${m.widthPixels}×${m.heightPixels} @ ${m.densityDpi} dpi"
    } catch (_: Exception) { null }
}
