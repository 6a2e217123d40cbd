/*
 * Receives BatteryInfo when an info request succeeds, or failure.
 */
package com.solrelix.mibandsdk.callback

import com.solrelix.mibandsdk.model.BatteryInfo

interface DeviceInfoListener {
  fun onGetInfoSuccess(info: BatteryInfo)

  fun onGetInfoFailure()
}
