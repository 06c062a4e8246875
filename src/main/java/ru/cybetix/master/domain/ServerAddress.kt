/*
 * Validates an address typed by the user and reduces it to the API base URL. Any rejected input
 * throws IllegalArgumentException with a Russian message.
 */
package ru.cybetix.master.domain

import java.net.URI

object ServerAddress {
    fun normalize(raw: String): String {
        val uri = runCatching { URI(raw.trim()) }.getOrNull()
        require(uri != null && uri.scheme == "https" && !uri.host.isNullOrBlank()
            && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null) {
            "Укажите HTTPS-адрес CybeTix"
        }
        require(uri.path.isNullOrBlank() || uri.path == "/" || uri.path == "/api" || uri.path == "/api/") {
            "Укажите адрес сайта CRM без пути страницы"
        }
        // Keeps only the host and port, then appends /api/, so a bare host and host/api give the
        // same result.
        return "https://${uri.rawAuthority}/api/"
    }
}
