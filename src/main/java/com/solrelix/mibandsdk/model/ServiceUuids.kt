package com.solrelix.mibandsdk.model

import java.util.UUID

class ServiceUuids {

    val access: Map<MiBandService, UUID> by lazy {
        mapOf(
                MiBandService.MILI_SERVICE to UUID.fromString(""),
                MiBandService.VIBRATION_SERVICE to UUID.fromString("")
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
