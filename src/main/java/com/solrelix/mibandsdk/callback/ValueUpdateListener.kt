/*
 * Receives each Int update; there is no failure callback.
 */
package com.solrelix.mibandsdk.callback

interface ValueUpdateListener {
  fun onUpdate(value: Int)
}
