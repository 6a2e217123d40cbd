/*
 * Reads the real-time steps characteristic from the MILI service and reports the count, decoded
 * from four little-endian bytes, to a ValueInfoListener. getSteps stores the listener and issues
 * the read. readStatusListener reports reads that cannot be issued. readValueListener checks the
 * UUID and the value length before decoding with parseSteps.
 */
package com.solrelix.mibandsdk.vibration

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import com.solrelix.mibandsdk.bluetooth.MiBandGattCallback
import com.solrelix.mibandsdk.callback.ValueInfoListener
import com.solrelix.mibandsdk.callback.ValueUpdateListener
import com.solrelix.mibandsdk.listener.NotifyListener
import com.solrelix.mibandsdk.listener.ReadListener
import com.solrelix.mibandsdk.listener.ResultListener
import com.solrelix.mibandsdk.model.CharacteristicUuids
import com.solrelix.mibandsdk.model.ServiceUuids

class StepsController(bluetoothCommunicator: MiBandGattCallback) {

    private val tag = "StepsController"

    private val communicator = bluetoothCommunicator

    private var callback: ValueInfoListener? = null
    private var updateCallback: ValueUpdateListener? = null

    fun getSteps(stepsInfoCallback: ValueInfoListener) {
        // Kept in a field because the count arrives asynchronously through readValueListener.
        this.callback = stepsInfoCallback

        communicator.readCharacteristic(ServiceUuids.MiBandService.MILI_SERVICE,
                CharacteristicUuids.Characteristic.REALTIME_STEPS,
                readStatusListener,
                readValueListener)
    }

    // CALLBACKS

    private val readStatusListener = object : ResultListener {

        override fun onSuccess() {
            Log.d(tag, "Steps info read success")
        }

        override fun onFailure() {
            callback?.onGetInfoFailure()

            Log.d(tag, "Steps info read failure")
        }

    }

    private val readValueListener = object : ReadListener {

        override fun onReadSuccess(characteristic: BluetoothGattCharacteristic?) {
            if (characteristic == null) {
                callback?.onGetInfoFailure()

                Log.d(tag, "Steps characteristic is null")
                return
            }

            val receivedUUID = characteristic.uuid
            val expectedUuid = CharacteristicUuids().getMiBandAccessUUID(CharacteristicUuids.Characteristic.REALTIME_STEPS)
            // A characteristic other than REALTIME_STEPS is reported as failure rather than
            // decoded.
            if (!expectedUuid.equals(receivedUUID)) {
                callback?.onGetInfoFailure()

                Log.d(tag, "Is not a steps characteristic")
                return
            }

            val stepsBytes = characteristic.value
            // Exactly four bytes are required because parseSteps reads indexes 0 to 3. Any other
            // length, or a null value, is a failure rather than a partial count.
            if (stepsBytes != null && stepsBytes.size == 4) {
                val steps = parseSteps(stepsBytes)
                callback?.onGetInfoSuccess(steps)

                Log.d(tag, "Steps info read characteristic success")
            } else {
                Log.d(tag, "Steps info read bytes failure")

                callback?.onGetInfoFailure()
            }
        }

        override fun onReadFailure(characteristic: BluetoothGattCharacteristic?) {
            callback?.onGetInfoFailure()

            Log.d(tag, "Steps info read characteristic failure")
        }

    }

    private val notifyListener = object : NotifyListener {

        override fun onNotify(data: ByteArray) {
            val steps = parseSteps(data)
            updateCallback?.onUpdate(steps)
        }
    }

    // Little-endian 4-byte value
    private fun parseSteps(bs: ByteArray): Int {
        // bs[3] is left sign-extended because three 8-bit shifts push its extra bits out of the
        // Int. The lower bytes are masked with 0xff so their sign bits do not overwrite the higher
        // bytes.
        var value = bs[3].toInt()
        // Example: bytes 0x10, 0x27, 0x00, 0x00 give 0x00002710, which is 10000 steps.
        value = value shl 8 or (bs[2].toInt() and 0xff)
        value = value shl 8 or (bs[1].toInt() and 0xff)
        value = value shl 8 or (bs[0].toInt() and 0xff)

        return value
    }

}
