package ru.cybetix.master.data

import ru.cybetix.master.security.DevicePreparation

/**
 * Запрашивает у сервера вызов для биометрической привязки устройства.
 */
internal suspend fun RepairApi.fetchBiometricChallenge(body: DevicePreparation) =
    prepareBiometric(body)
