/*
 * Maps the two GATT services to UUIDs in Bluetooth base-UUID form. getMiBandServiceUUID throws
 * NullPointerException for a service with no entry, though both enum values have one.
 */
package com.solrelix.mibandsdk.model

import java.util.UUID

class ServiceUuids {

    val access: Map<MiBandService, UUID> by lazy {
        mapOf(
                MiBandService.MILI_SERVICE to UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb"),
                MiBandService.VIBRATION_SERVICE to UUID.fromString("00001802-0000-1000-8000-00805f9b34fb")
        )
    }

    fun getMiBandServiceUUID(service: MiBandService): UUID{
        return access[service]!!
    }

    enum class MiBandService {
        MILI_SERVICE,
        VIBRATION_SERVICE
    }
}
