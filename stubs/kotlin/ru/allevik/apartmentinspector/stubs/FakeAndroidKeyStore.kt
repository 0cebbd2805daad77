/*
 * Keys live only in a map that install() replaces, so every install or restart loses them, unlike
 * Android Keystore, which keeps keys on the device across restarts.
 */
package ru.allevik.apartmentinspector.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreException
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * ЗАГЛУШКА хранилища ключей устройства (Android Keystore), которого нет вне устройства и в
 * Robolectric: JCA-провайдер под именем "AndroidKeyStore" с KeyStore в памяти и
 * KeyGenerator "AES", который берёт псевдоним из android.security.keystore.KeyGenParameterSpec
 * и кладёт программный AES-ключ под ним. AES/GCM затем выполняет JDK.
 * Регистрируют тесты (TestCloud.start) и запуск приложения на хосте: [install].
 */
object FakeAndroidKeyStore {
    const val NAME = "AndroidKeyStore"

    /** Ставит свежий провайдер (с пустым хранилищем) вместо прежнего. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(KeystoreProvider())
    }

    private class KeystoreProvider : Provider(NAME, "1.0", "Заглушка Android Keystore") {
        private val store = ConcurrentHashMap<String, SecretKey>()

        init {
            putService(object : Provider.Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store(store)
            })
            putService(object : Provider.Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator(store)
            })
        }
    }

    private class Store(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as? SecretKey ?: throw KeyStoreException("Поддерживаются только секретные ключи")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw KeyStoreException("Не поддерживается")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {
            throw KeyStoreException("Не поддерживается")
        }
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class Generator(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256

        // KeyGenParameterSpec читается отражением: в Robolectric класс может прийти из другого загрузчика.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 }?.let { bits = it }
        }
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            bits = keysize
        }
        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("Нужен KeyGenParameterSpec с псевдонимом")
            // The key is a plain SecretKeySpec whose raw bytes can be read, and the spec's
            // purposes, block modes and randomized-encryption rule are ignored, unlike Android
            // Keystore, whose secret keys are not exportable and which enforces those limits.
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            keys[name] = key
            return key
        }
    }
}
