/*
 * Reports only whether an info request succeeded, carrying no value.
 */
package com.solrelix.mibandsdk.callback

interface InfoListener {
  fun onGetInfoSuccess()

  fun onGetInfoFailure()
}
