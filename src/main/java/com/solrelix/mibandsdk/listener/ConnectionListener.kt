package com.solrelix.mibandsdk.listener

/**
 * onConnected fires as discovery starts, before onDiscoveredSuccess; reads and writes need the
 * latter.
 */
interface ConnectionListener {

  /**
   * if device is connected to MiBand successfully
   */

  fun onConnected()

  /**
   * if MiBand service and characteristics are successfully discovered
   */

  fun onDiscoveredSuccess()

  /**
   * something went wrong while discovering MiBand services and characteristics
   */

  fun onDiscoveredFailure()

  /**
   * if MiBand is disconnected
   */

  fun onDisconnected()

}
