// Stand-in for the device's Android keystore (the "AndroidKeyStore" security provider), which
// Robolectric does not provide. Keys live in this JVM's memory; the app's KeystoreSessionStore and
// BiometricKeys use it through the ordinary java.security calls.
package ru.cybetix.master.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.PrivateKey
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStub {
    /** alias -> SecretKey or KeyPair, shared by every KeyStore instance like the device's store. */
    private val entries = ConcurrentHashMap<String, Any>()

    /** Registers the provider once for this JVM. */
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StubProvider())
    }

    /** Aliases of key pairs that a new fingerprint enrolment made unusable. */
    private val invalidated = ConcurrentHashMap.newKeySet<String>()

    /** Forgets every key, as a fresh device would. */
    fun clear() { entries.clear(); invalidated.clear() }

    /** Enrolling a new fingerprint: the key pairs (made for fingerprint use) stay, but signing with one throws KeyPermanentlyInvalidatedException. */
    fun invalidate() = entries.forEach { (alias, entry) -> if (entry is KeyPair) invalidated += alias }

    private class StubProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android keystore") {
        init {
            putService(StubService(this, "KeyStore", "AndroidKeyStore") { Store() })
            putService(StubService(this, "KeyGenerator", "AES") { AesGenerator() })
            putService(StubService(this, "KeyPairGenerator", "EC") { EcGenerator() })
            putService(StubService(this, "Signature", "SHA256withECDSA") { InvalidatedSignature() })
        }
    }

    private class StubService(provider: Provider, type: String, algorithm: String, private val create: () -> Any) :
        Provider.Service(provider, type, algorithm, algorithm, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    /** A certificate that only carries the key pair's public key, as KeyStore.getCertificate is used for. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "PublicKeyCertificate($key)"
        override fun getPublicKey(): PublicKey = key
    }

    private class Store : KeyStoreSpi() {
        /**
         * For a usable key pair this gives its private key as an ordinary software key whose bytes
         * can be read, whereas private keys from the real Android keystore give null from
         * getEncoded.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
            is SecretKey -> entry
            is KeyPair -> if (alias in invalidated) InvalidatedKey else entry.private
            else -> null
        }
        override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Gives the current time on every call, while the real Android keystore reports when the
         * entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { entries[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { (it.value as? KeyPair)?.public == cert.publicKey }?.key
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }

    /** What getKey gives for an invalidated key pair; only this provider's Signature takes it, and refuses it. */
    private object InvalidatedKey : PrivateKey {
        override fun getAlgorithm() = "EC"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    @Suppress("OVERRIDE_DEPRECATION")
    private class InvalidatedSignature : SignatureSpi() {
        /**
         * Every private key is refused here, so this Signature never signs; the real provider
         * throws KeyPermanentlyInvalidatedException only for a key that a fingerprint enrolment
         * invalidated and signs with any other.
         */
        override fun engineInitSign(privateKey: PrivateKey) = throw KeyPermanentlyInvalidatedException()
        override fun engineInitVerify(publicKey: PublicKey) = throw UnsupportedOperationException()
        override fun engineUpdate(b: Byte) = throw IllegalStateException()
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = throw IllegalStateException()
        override fun engineSign() = throw IllegalStateException()
        override fun engineVerify(sigBytes: ByteArray) = throw IllegalStateException()
        override fun engineSetParameter(param: String, value: Any) = throw UnsupportedOperationException()
        override fun engineGetParameter(param: String) = throw UnsupportedOperationException()
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialized" }
            // Only the spec's alias and key size are used here, while the real Android keystore
            // also enforces the spec's purposes, block modes and user-authentication requirement
            // whenever the key is used.
            val key = javax.crypto.KeyGenerator.getInstance("AES").apply { init(if (spec.keySize > 0) spec.keySize else 256) }.generateKey()
            entries[spec.keystoreAlias] = key
            return key
        }
    }

    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
            val pair = java.security.KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
            entries[spec.keystoreAlias] = pair
            return pair
        }
    }
}
