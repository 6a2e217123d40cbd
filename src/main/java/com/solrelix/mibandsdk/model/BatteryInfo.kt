/*
 * Parses a battery reading into a new BatteryInfo whose level is the first byte; the receiver's
 * own level stays unchanged.
 */
package com.solrelix.mibandsdk.model

/**
 * The band's battery characteristic carries the level in percent in its first byte.
 */
class BatteryInfo {

    var level: Int? = null
        private set

    /**
     * Returns null for bytes it can't parse: no bytes at all.
     */
    fun fromBytes(data: ByteArray?): BatteryInfo? {
        if (data == null || data.isEmpty()) {
            return null
        }
        // Masking reads the byte as unsigned, so 0xFF gives 255, not -1.
        return BatteryInfo().apply { level = data[0].toInt() and 0xff }
    }
}
