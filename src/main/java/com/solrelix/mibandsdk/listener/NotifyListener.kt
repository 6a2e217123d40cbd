package com.solrelix.mibandsdk.listener

/**
 * Called only for a non-null value, looked up by characteristic UUID.
 */
interface NotifyListener {

  /**
   * receives values of notifiable characteristics
   * MUST BE OVERRIDDEN!
   *
   * @param value - value that is received by characteristic
   */

  fun onNotify(value: ByteArray)

}
