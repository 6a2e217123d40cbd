/*
 * Receives a read result from onCharacteristicRead, chosen by the GATT status code.
 */
package com.solrelix.mibandsdk.listener

import android.bluetooth.BluetoothGattCharacteristic

interface ReadListener {
    fun onReadSuccess(characteristic: BluetoothGattCharacteristic?)

    fun onReadFailure(characteristic: BluetoothGattCharacteristic?)
}
