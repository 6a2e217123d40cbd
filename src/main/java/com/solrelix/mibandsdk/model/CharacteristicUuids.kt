package com.solrelix.mibandsdk.model

import java.util.UUID

class CharacteristicUuids {

    val access: Map<Characteristic, UUID> by lazy {
        mapOf(
                Characteristic.DEVICE_INFO      to UUID.fromString(""),
                Characteristic.DEVICE_NAME      to UUID.fromString(""),
                Characteristic.USER_INFO        to UUID.fromString(""),
                Characteristic.REALTIME_STEPS   to UUID.fromString(""),
                Characteristic.DEVICE_LE_PARAMS to UUID.fromString(""),
                Characteristic.BATTERY          to UUID.fromString(""),
                Characteristic.SELF_TEST        to UUID.fromString(""),
                Characteristic.VIBRATION        to UUID.fromString(""),
                Characteristic.CONTROLS         to UUID.fromString("")
        )
    }

    fun getMiBandAccessUUID(accessPoint: Characteristic): UUID{
        return access[accessPoint]!!
    }

    enum class Characteristic {
        DEVICE_INFO,
        DEVICE_NAME,
        USER_INFO,
        REALTIME_STEPS,
        DEVICE_LE_PARAMS,
        BATTERY,
        SELF_TEST,
        VIBRATION,
        CONTROLS
    }
}
