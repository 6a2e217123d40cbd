/*
 * Receives each write result from onCharacteristicWrite, chosen by the GATT status code.
 */
package com.solrelix.mibandsdk.listener

import android.bluetooth.BluetoothGattCharacteristic

interface WriteListener {
    fun onWriteSuccess(characteristic: BluetoothGattCharacteristic?)

    fun onWriteFailure(characteristic: BluetoothGattCharacteristic?)
}
