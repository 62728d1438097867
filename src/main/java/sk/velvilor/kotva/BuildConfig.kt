package sk.velvilor.kotva

/** Údaje o zostavení. */
object BuildConfig {
    const val VERSION_NAME = "1.13.0-debug"
}
