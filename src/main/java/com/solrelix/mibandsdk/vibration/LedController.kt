/*
 * Writes a caller-supplied colour byte array to the band's CONTROLS characteristic in the MILI
 * service, tagged with the LED action, and tells an InfoListener whether the write went through.
 * setMiBandLed stores the listener before issuing the write. writeStatusListener only logs whether
 * the write could be issued. The final outcome comes from writeValueListener, which checks the
 * written characteristic's UUID.
 */
package com.solrelix.mibandsdk.vibration

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import com.solrelix.mibandsdk.bluetooth.MiBandGattCallback
import com.solrelix.mibandsdk.callback.InfoListener
import com.solrelix.mibandsdk.listener.DataResultListener
import com.solrelix.mibandsdk.listener.WriteListener
import com.solrelix.mibandsdk.model.ActionBytes.MiBandAction
import com.solrelix.mibandsdk.model.CharacteristicUuids
import com.solrelix.mibandsdk.model.ServiceUuids

class LedController(bluetoothCommunicator: MiBandGattCallback) {

    private val tag = "LedController"

    private val communicator = bluetoothCommunicator

    private var callback: InfoListener? = null

    fun setMiBandLed(ledInfoCallback: InfoListener, colorByteArray: ByteArray) {
        // Must be set before the write, because the acknowledgement arrives asynchronously and
        // reads this field.
        this.callback = ledInfoCallback

        communicator.writeCharacteristic(ServiceUuids.MiBandService.MILI_SERVICE,
                CharacteristicUuids.Characteristic.CONTROLS,
                colorByteArray,
                MiBandAction.LED,
                writeStatusListener,
                writeValueListener)
    }

    // CALLBACKS

    private val writeStatusListener = object : DataResultListener {

        // The listener is not notified from either status branch; it hears only from
        // writeValueListener.
        override fun onSuccess(action: MiBandAction) {
            Log.d(tag, "Characteristic can be written. Waiting for another callback")
        }

        override fun onFailure(action: MiBandAction) {
            Log.d(tag, "Characteristic can't be written. Waiting for another callback")
        }

    }

    private val writeValueListener = object : WriteListener {

        override fun onWriteFailure(characteristic: BluetoothGattCharacteristic?) {
            callback?.onGetInfoFailure()
        }

        override fun onWriteSuccess(characteristic: BluetoothGattCharacteristic?) {
            if (characteristic == null) {
                callback?.onGetInfoFailure()

                Log.d(tag, "Led characteristic is null")
                return
            }

            // A write acknowledgement for another characteristic counts as failure, so success
            // requires the CONTROLS UUID.
            val receivedUUID = characteristic.uuid
            val expectedUuid = CharacteristicUuids().getMiBandAccessUUID(CharacteristicUuids.Characteristic.CONTROLS)
            if (!expectedUuid.equals(receivedUUID)) {
                callback?.onGetInfoFailure()

                Log.d(tag, "Is not a led characteristic")
                return
            }

            callback?.onGetInfoSuccess()

            Log.d(tag, "Led write characteristic succeeded")
        }

    }

}
