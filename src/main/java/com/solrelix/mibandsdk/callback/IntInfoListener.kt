/*
 * Reports an Int result on success, or failure without details.
 */
package com.solrelix.mibandsdk.callback

interface IntInfoListener {
  fun onGetInfoSuccess(value: Int)

  fun onGetInfoFailure()
}
