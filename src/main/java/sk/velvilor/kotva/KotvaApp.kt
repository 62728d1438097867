/*
 * Application subclass whose onCreate only calls the superclass.
 */
package sk.velvilor.kotva

import android.app.Application

class KotvaApp : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}
