/*
 * Maps each named band characteristic to its GATT characteristic UUID, written as a 16-bit value
 * placed in the Bluetooth base UUID. getMiBandAccessUUID returns the entry, and
 * VibrationController matches write callbacks against the VIBRATION entry.
 */
package com.solrelix.mibandsdk.model

import java.util.UUID

class CharacteristicUuids {

    /**
     * Parsed once per instance on first access; UUID.fromString would throw
     * IllegalArgumentException on a malformed string.
     */
    val access: Map<Characteristic, UUID> by lazy {
        mapOf(
                Characteristic.DEVICE_INFO      to UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                Characteristic.DEVICE_NAME      to UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"),
                Characteristic.USER_INFO        to UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb"),
                Characteristic.REALTIME_STEPS   to UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb"),
                Characteristic.DEVICE_LE_PARAMS to UUID.fromString("0000ff09-0000-1000-8000-00805f9b34fb"),
                Characteristic.BATTERY          to UUID.fromString("0000ff0c-0000-1000-8000-00805f9b34fb"),
                Characteristic.SELF_TEST        to UUID.fromString("0000ff0d-0000-1000-8000-00805f9b34fb"),
                Characteristic.VIBRATION        to UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
                Characteristic.CONTROLS         to UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb")
        )
    }

    fun getMiBandAccessUUID(accessPoint: Characteristic): UUID{
        // Throws NullPointerException if the characteristic has no entry; all nine enum constants
        // have one.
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
