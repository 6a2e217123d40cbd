/*
 * Reports an Int value on success, or failure without details.
 */
package com.solrelix.mibandsdk.callback

interface ValueInfoListener {
  fun onGetInfoSuccess(value: Int)

  fun onGetInfoFailure()
}
