/*
 * Extracts a 43-character token, either from bare text or from an https link shaped /r/<token> on
 * the base URL's host and port; anything else throws IllegalArgumentException.
 */
package ru.cybetix.master.domain

object QrCode {
    private val token = Regex("^[A-Za-z0-9_-]{43}$")

    private fun effectivePort(uri: java.net.URI): Int = if (uri.port == -1) 443 else uri.port

    fun parse(raw: String, baseUrl: String): String {
        val value = raw.trim()
        if (token.matches(value)) return value

        val parsed = runCatching { java.net.URI(value) }.getOrNull()
        val base = java.net.URI(baseUrl)
        val sameHost = parsed?.host.equals(base.host, ignoreCase = true)
        val samePort = parsed?.let { effectivePort(it) == effectivePort(base) } == true
        val validHttps = parsed?.scheme == "https" && sameHost && samePort && parsed.rawUserInfo == null
        if (!validHttps || parsed == null || parsed.query != null || parsed.fragment != null) throw IllegalArgumentException("Это не QR-код вашей CybeTix")

        // Blank segments are dropped, so a trailing slash as in /r/<token>/ is still accepted.
        val parts = parsed.path.split('/').filter { it.isNotBlank() }
        if (parts.size != 2 || parts[0] != "r" || !token.matches(parts[1])) throw IllegalArgumentException("Неизвестный QR-код")
        return parts[1]
    }
}
