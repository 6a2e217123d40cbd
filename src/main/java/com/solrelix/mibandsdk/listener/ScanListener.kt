package com.solrelix.mibandsdk.listener

import android.bluetooth.BluetoothDevice
import java.util.ArrayList

/**
 * devices may be null; progress is passed through unchanged.
 */
interface ScanListener {

  /**
   * search for device failure
   */

  fun onMiBandScanFailure()

  /**
   * loading availible list of BLE device while scanning
   */

  fun onMiBandScanProgress(devices: ArrayList<BluetoothDevice>?, progress: Int)

}
