package ru.cybetix.master.updates

import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import java.io.IOException

/**
 * A release offered by the CRM server. The same JSON form, with its packageName, is what the
 * server sends and what [AndroidUpdateBackend] saves.
 */
data class AppRelease(
    val versionCode: Long,
    @SerializedName("versionName") val version: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val minSdk: Int,
) {
    companion object {
        /** Reads a release; throws when the JSON is not a complete release of this app. */
        fun parse(json: String): AppRelease {
            val payload = JsonParser.parseString(json).asJsonObject
            // The package is checked first, so a release for another app fails with that message
            // before any field is checked. The package name is not kept in AppRelease.
            if (payload.get("packageName")?.asString != "ru.cybetix.master")
                throw IOException("Обновление предназначено для другого приложения.")
            // An absent field and a JSON null both count as missing. A present value of the wrong
            // type fails in Gson's accessor, not with an IOException.
            fun field(name: String) = payload.get(name)?.takeUnless { it.isJsonNull }
                ?: throw IOException("В описании обновления нет поля $name.")
            return AppRelease(
                field("versionCode").asLong,
                field("versionName").asString,
                field("apkUrl").asString,
                field("sha256").asString,
                field("size").asLong,
                field("minSdk").asInt,
            )
        }
    }
}
