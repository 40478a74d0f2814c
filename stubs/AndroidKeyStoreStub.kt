// Replaces the Android keystore (a device part Robolectric lacks): a JCA provider named "AndroidKeyStore"
// with an in-memory KeyStore of secret keys and an AES KeyGenerator that takes a KeyGenParameterSpec,
// enough for MasterKey and Tink's AndroidKeystoreKmsClient behind EncryptedSharedPreferences.
package stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"
    private val keys = Collections.synchronizedMap(mutableMapOf<String, SecretKey>())

    /** Registers the provider before the app opens CredentialsStore; a later call replaces it. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(object : Provider(NAME, "1.0", "Android keystore stand-in") {
            init {
                putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                    override fun newInstance(parameter: Any?): Any = Store()
                })
                putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                    override fun newInstance(parameter: Any?): Any = Generator()
                })
            }
        })
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? = keys[alias]?.let(KeyStore::SecretKeyEntry)
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /**
     * Reads the alias and size from the KeyGenParameterSpec by reflection, since Robolectric may
     * load android classes once per sandbox; the key is stored under that alias.
     */
    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            random?.let { this.random = it }
        }

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
            engineInit(random)
        }

        override fun engineInit(keysize: Int, random: SecureRandom?) {
            size = keysize
            engineInit(random)
        }

        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES").also { key -> alias?.let { keys[it] = key } }
    }
}
