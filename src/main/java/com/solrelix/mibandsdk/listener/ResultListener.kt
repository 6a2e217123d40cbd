/*
 * Reports whether readCharacteristic could start a read, without the value.
 */
package com.solrelix.mibandsdk.listener

interface ResultListener {
    fun onSuccess()

    fun onFailure()
}
