/*
 * Sends QrCode.parse(token, server) through acceptQr and closes the response unread.
 */
package ru.cybetix.master.domain

import ru.cybetix.master.data.RepairApi
import ru.cybetix.master.domain.QrCode

suspend fun acceptQr(api: RepairApi, token: String, server: String) = api.acceptQr(QrCode.parse(token, server)).close()
