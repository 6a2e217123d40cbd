/*
 * Receives each BatteryInfo update; there is no failure callback.
 */
package com.solrelix.mibandsdk.callback

import com.solrelix.mibandsdk.model.BatteryInfo

interface DeviceUpdateListener {
  fun onUpdate(info: BatteryInfo)
}
