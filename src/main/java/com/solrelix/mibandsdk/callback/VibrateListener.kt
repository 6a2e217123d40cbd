/*
 * Reports whether a vibrate action succeeded or failed, without data.
 */
package com.solrelix.mibandsdk.callback

interface VibrateListener {

  fun onVibrateActionSuccess()

  fun onVibrateActionFailure()
}
