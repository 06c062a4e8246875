/*
 * Forwards a DeviceProof to registerBiometric and returns the resulting DeviceRegistration
 * unchanged.
 */
package ru.cybetix.master.data

import ru.cybetix.master.security.DeviceProof
import ru.cybetix.master.security.DeviceRegistration

suspend fun RepairApi.enrollBiometric(proof: DeviceProof): DeviceRegistration = registerBiometric(proof)
