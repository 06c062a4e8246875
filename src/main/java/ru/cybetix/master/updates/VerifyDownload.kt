/*
 * Checks a downloaded APK against its release. The size is checked first, which is cheap, then a
 * SHA-256 is streamed in 64 KiB chunks and compared as hex, ignoring case.
 */
package ru.cybetix.master.updates

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** Throws unless [file] has exactly the size and SHA-256 the release advertises. */
fun verifyDownload(file: File, release: AppRelease) {
    if (!file.isFile || file.length() != release.size)
        throw IOException("Размер загруженного APK не совпадает. Повторите загрузку.")
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each byte gives two lowercase hex digits, and negative bytes format unsigned (-1 gives
    // "ff"), so 32 bytes give 64 characters.
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    if (!actual.equals(release.sha256, ignoreCase = true))
        throw IOException("Контрольная сумма APK не совпадает. Повторите загрузку.")
}
