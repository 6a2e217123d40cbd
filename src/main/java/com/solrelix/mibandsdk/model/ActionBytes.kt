/*
 * Maps each band action to the byte payload written for it, and getMiBandActionBytesProtocol looks
 * the payload up. Only the two vibration actions and STOP_VIBRATION carry a byte; every other
 * action maps to an empty array.
 */
package com.solrelix.mibandsdk.model

class ActionBytes {

    /**
     * Built once per ActionBytes instance on first access. VibrationController creates a new
     * ActionBytes for each lookup, so each lookup builds its own map. Lookups on the same instance
     * return the same array object each time.
     */
    val actions: Map<MiBandAction, ByteArray> by lazy {
        mapOf(
                MiBandAction.VIBRATION_WITH_LED            to byteArrayOf(1),
                MiBandAction.VIBRATION_WITHOUT_LED         to byteArrayOf(4),
                MiBandAction.STOP_VIBRATION                to byteArrayOf(0),
                MiBandAction.ENABLE_REALTIME_STEPS_NOTIFY  to byteArrayOf(),
                MiBandAction.DISABLE_REALTIME_STEPS_NOTIFY to byteArrayOf(),
                MiBandAction.ENABLE_SENSOR_DATA_NOTIFY     to byteArrayOf(),
                MiBandAction.DISABLE_SENSOR_DATA_NOTIFY    to byteArrayOf(),
                MiBandAction.REBOOT                        to byteArrayOf(),
                MiBandAction.REMOTE_DISCONNECT             to byteArrayOf(),
                MiBandAction.FACTORY_RESET                 to byteArrayOf(),
                MiBandAction.SELF_TEST                     to byteArrayOf(),
                MiBandAction.LED                           to byteArrayOf()
        )
    }

    fun getMiBandActionBytesProtocol(action: MiBandAction): ByteArray{
        // The !! throws NullPointerException for an action with no entry; every MiBandAction
        // constant has one.
        return actions[action]!!
    }

    enum class MiBandAction {
        VIBRATION_WITH_LED,
        VIBRATION_WITHOUT_LED,
        STOP_VIBRATION,
        ENABLE_REALTIME_STEPS_NOTIFY,
        DISABLE_REALTIME_STEPS_NOTIFY,
        ENABLE_SENSOR_DATA_NOTIFY,
        DISABLE_SENSOR_DATA_NOTIFY,
        REBOOT,
        REMOTE_DISCONNECT,
        FACTORY_RESET,
        SELF_TEST,
        LED
    }
}
