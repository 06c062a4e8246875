/*
 * Carries a device ID and token, plus an optional app version code that defaults to null.
 */
package ru.cybetix.master.domain

data class DeviceBody(val deviceId: String, val token: String, val appVersionCode: Int? = null)
