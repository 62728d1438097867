// Stand-in for the Android Keystore, a device part that Robolectric lacks: a JCA provider named
// "AndroidKeyStore" with a KeyStore kept in memory and a KeyGenerator for AES that takes
// KeyGenParameterSpec. The keys are real AES keys from the JVM. Not a defect: see README.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "stand-in for the Android Keystore") {

    init {
        put("KeyStore.AndroidKeyStore", Sklad::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        private val kluce = ConcurrentHashMap<String, Key>()

        /** Zaregistruje poskytovateľa raz za beh JVM. */
        fun zaregistruj() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }
    }

    class Sklad : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = kluce[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * The date returned here is the time of the call, whereas Android gives the time the entry
         * was stored.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (kluce.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            kluce[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { kluce.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(kluce.keys.toList())
        override fun engineContainsAlias(alias: String) = kluce.containsKey(alias)
        override fun engineSize() = kluce.size
        override fun engineIsKeyEntry(alias: String) = kluce.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var velkost = 256

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { velkost = keysize }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) velkost = spec.keySize
        }

        /**
         * Returns an ordinary JVM AES key whose bytes can be read, whereas Android Keystore keys
         * return null from getEncoded. The purposes, block modes and padding in the spec are not
         * enforced here, unlike Android.
         */
        override fun engineGenerateKey(): SecretKey {
            val kluc = KeyGenerator.getInstance("AES", "SunJCE").apply { init(velkost) }.generateKey()
            alias?.let { kluce[it] = kluc }
            return kluc
        }
    }
}
