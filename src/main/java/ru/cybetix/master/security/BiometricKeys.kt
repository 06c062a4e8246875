/*
 * Manages EC P-256 signing keys in Android Keystore, one per id under a derived alias. create must
 * run for an id before publicKey or signature can find its entry. publicKey exports the public
 * half as Base64, and signature hands back a SHA256withECDSA signer already initialised with the
 * private key. Signing still needs the strong user authentication set at generation. availability
 * reports BiometricManager's status code for strong biometrics.
 */
package ru.cybetix.master.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import androidx.biometric.BiometricManager
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.security.spec.ECGenParameterSpec

// Закрытый ключ генерируется в AndroidKeyStore (StrongBox на Android 9+,
// если он есть), требует аутентификации пользователя и инвалидируется
// по `setInvalidatedByBiometricEnrollment(true)` — добавление нового
// отпечатка/лица убивает ключ. Наружу уходит только открытый ключ.
class BiometricKeys(private val context: Context) {
  private fun alias(id: String) = "cybetix_biometric_$id"

  /**
   * AndroidKeyStore must be loaded before use, and a fresh instance is loaded on every call.
   */
  private fun store(): KeyStore =
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  /**
   * Доступна ли на устройстве сильная биометрия (BIOMETRIC_STRONG).
   */
  fun availability(): Int =
    BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)

  fun publicKey(id: String): String {
    // The certificate is null when no key exists for the id, so this throws before create has run.
    val encoded = store().getCertificate(alias(id)).publicKey.encoded
    return Base64.encodeToString(encoded, Base64.NO_WRAP)
  }

  private fun generate(id: String, strongBox: Boolean) {
    val spec = KeyGenParameterSpec.Builder(
      alias(id),
      KeyProperties.PURPOSE_SIGN,
    )
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(true)
      // До Android 11 нет setUserAuthenticationParameters; значение -1 требует
      // биометрию при каждом использовании ключа.
      .apply { if (Build.VERSION.SDK_INT >= 30) setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG) else setUserAuthenticationValidityDurationSeconds(-1) }
      .setInvalidatedByBiometricEnrollment(true)
      .apply {
        // setIsStrongBoxBacked exists only from API 28, hence the version check alongside the
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBox) {
          setIsStrongBoxBacked(true)
        }
      }
      .build()
    // The generated pair is stored under the alias and not returned; callers read it back through
    // publicKey or signature.
    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
      initialize(spec)
      generateKeyPair()
    }
  }

  fun create(id: String) {
    // StrongBox is tried only on API 28+ devices that declare the StrongBox keystore feature.
    val canUseStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
      context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
    if (!canUseStrongBox) {
      generate(id, strongBox = false)
      return
    }
    try {
      generate(id, strongBox = true)
    } catch (e: StrongBoxUnavailableException) {
      // Any partial entry is removed before retrying in the regular keystore; other exceptions
      // propagate to the caller.
      delete(id)
      generate(id, strongBox = false)
    }
  }

  fun signature(id: String): Signature {
    // A missing entry, or one that is not a private key, becomes UnrecoverableKeyException with a
    // message directing the user to PIN login.
    val key = store().getKey(alias(id), null) as? PrivateKey
      ?: throw UnrecoverableKeyException("Ключ отпечатка потерян. Войдите по PIN")
    return Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
  }

  fun delete(id: String) = store().deleteEntry(alias(id))
}
