package ru.cybetix.master.data

import java.util.UUID

import ru.cybetix.master.domain.PrintAgentLite
import ru.cybetix.master.domain.PrintJobBody

/** Отправляет задание печати QR карточки на выбранный агент печати. */
internal suspend fun RepairApi.sendQrPrint(repairId: String, printer: PrintAgentLite) =
    printJob(PrintJobBody(repairId, printer.id, UUID.randomUUID().toString())).close()
