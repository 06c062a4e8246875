package ru.cybetix.master.data

import ru.cybetix.master.domain.QrCode
import ru.cybetix.master.domain.Repair

// Сырое сканированное значение разбирается относительно сервера репозитория.
suspend fun RepairApi.scanQr(raw: String, repository: NetworkRepairRepository): Repair =
    qr(QrCode.parse(raw, repository.server))
