package ru.cybetix.master.updates

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.cybetix.master.BuildConfig

/**
 * Fetches the release the CRM server offers for this app. Blocking; callers run it off the main
 * thread.
 */
class ReleaseClient {
    private val client = OkHttpClient()

    fun latest(): AppRelease {
        // The path is appended directly, so CRM_BASE_URL must end with "/".
        val request = Request.Builder().url(BuildConfig.CRM_BASE_URL + "mobile/app/latest").build()
        // use closes the response on every path, including the throws inside.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Сервер обновлений ответил ${response.code}.")
            return AppRelease.parse(response.body?.string() ?: throw IOException("Пустой ответ сервера обновлений."))
        }
    }
}
