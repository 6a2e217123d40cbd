/*
 * Reports per MiBandAction whether writeCharacteristic could issue its write.
 */
package com.solrelix.mibandsdk.listener

import com.solrelix.mibandsdk.model.ActionBytes.MiBandAction

interface DataResultListener {
    fun onSuccess(action: MiBandAction)

    fun onFailure(action: MiBandAction)
}
