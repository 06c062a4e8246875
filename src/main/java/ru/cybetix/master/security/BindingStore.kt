/*
 * Keeps one biometric binding as JSON in a KeystoreSessionStore named "biometric_binding_v1",
 * together with a marker of the last employee offered binding and a queue of pending device
 * revocations. Reads return null or an empty list when nothing is stored or the JSON fails to
 * parse. The queue is changed only by queue and delivered. Both hold a single companion-object
 * lock, so concurrent read-modify-write cycles on "revocations" from any instance cannot
 * interleave.
 */
package ru.cybetix.master.security

import android.content.Context
import com.google.gson.Gson
import ru.cybetix.master.data.KeystoreSessionStore

class BindingStore(context: Context) {
  private val vault = KeystoreSessionStore(context, "biometric_binding_v1")
  private val gson = Gson()

  fun read(): BiometricBinding? {
    val raw = vault.readSecret("binding") ?: return null
    return runCatching { gson.fromJson(raw, BiometricBinding::class.java) }.getOrNull()
  }

  fun save(binding: BiometricBinding) {
    vault.saveSecret("binding", gson.toJson(binding))
  }

  /**
   * Only one employee id is remembered, so marking a second employee makes this false for the
   * first.
   */
  fun wasOffered(employeeId: String): Boolean =
    vault.readSecret("offered") == employeeId

  fun markOffered(employeeId: String) {
    vault.saveSecret("offered", employeeId)
  }

  /**
   * Only the binding is removed; the offered marker and the revocation queue stay.
   */
  fun clear() {
    vault.removeSecret("binding")
  }

  fun pending(): List<DeviceRevocation> {
    val raw = vault.readSecret("revocations") ?: return emptyList()
    return runCatching {
      gson.fromJson(raw, Array<DeviceRevocation>::class.java).toList()
    }.getOrNull() ?: emptyList()
  }

  /**
   * Ставит токен отзыва привязки в очередь. На одно устройство остаётся одна
   * запись: уже стоящая в очереди сохраняется. Без токена отзыва возвращает null.
   */
  fun queue(binding: BiometricBinding): Unit? =
    synchronized(lock) {
      val revocationToken = binding.revocationToken ?: return@synchronized null
      // distinctBy keeps the first entry per deviceId. Queueing device A with token t2 while
      // [A:t1] is pending leaves [A:t1].
      val next = (pending() + DeviceRevocation(binding.deviceId, revocationToken))
        .distinctBy { it.deviceId }
      // The Unit from saveSecret becomes the result, so a non-null return means the queue was
      // written.
      vault.saveSecret("revocations", gson.toJson(next))
    }

  fun delivered(id: String) {
    synchronized(lock) {
      // Drops every entry for that device; an unknown id rewrites the queue unchanged.
      val next = pending().filterNot { it.deviceId == id }
      vault.saveSecret("revocations", gson.toJson(next))
    }
  }

  companion object {
    // Сериализует чтение-изменение-запись очереди отзывов.
    private val lock = Any()
  }
}
