/*
 * Reads the device-info characteristic from the MILI service and reports a firmware generation, as
 * the ordinal of a FirmwareVersion entry, to an IntInfoListener. getDeviceInfo stores the listener
 * and issues the read. readStatusListener reports reads that cannot be issued. readValueListener
 * receives the characteristic, checks its UUID and classifies it by its last two bytes.
 */
package com.solrelix.mibandsdk.vibration

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import com.solrelix.mibandsdk.bluetooth.MiBandGattCallback
import com.solrelix.mibandsdk.callback.IntInfoListener
import com.solrelix.mibandsdk.listener.ReadListener
import com.solrelix.mibandsdk.listener.ResultListener
import com.solrelix.mibandsdk.model.CharacteristicUuids
import com.solrelix.mibandsdk.model.FirmwareVersion
import com.solrelix.mibandsdk.model.ServiceUuids

class DeviceInfoController(bluetoothCommunicator: MiBandGattCallback) {

    private val tag = "DeviceInfoController"

    private val communicator = bluetoothCommunicator

    private var callback: IntInfoListener? = null

    fun getDeviceInfo(deviceInfoCallback: IntInfoListener) {
        // Kept in a field because the answer arrives later on one of the listener objects below.
        this.callback = deviceInfoCallback

        communicator.readCharacteristic(ServiceUuids.MiBandService.MILI_SERVICE,
                CharacteristicUuids.Characteristic.DEVICE_INFO,
                readStatusListener,
                readValueListener)
    }

    // CALLBACKS

    private val readStatusListener = object : ResultListener {

        override fun onSuccess() {
            Log.d(tag, "Device info read success")
        }

        override fun onFailure() {
            callback?.onGetInfoFailure()

            Log.d(tag, "Device info read failure")
        }

    }

    private val readValueListener = object : ReadListener {

        override fun onReadSuccess(characteristic: BluetoothGattCharacteristic?) {
            if (characteristic == null) {
                callback?.onGetInfoFailure()

                Log.d(tag, "Device info characteristic is null")
                return
            }

            val receivedUUID = characteristic.uuid
            val expectedUuid = CharacteristicUuids().getMiBandAccessUUID(CharacteristicUuids.Characteristic.DEVICE_INFO)
            // A characteristic other than DEVICE_INFO is reported as failure instead of being
            // classified.
            if (!expectedUuid.equals(receivedUUID)) {
                callback?.onGetInfoFailure()

                Log.d(tag, "Is not a device info characteristic")
                return
            }

            // Only the last two bytes decide the version, so the value must hold at least two
            // bytes for these indexes to exist.
            val length = characteristic.value.size
            val lastByte = characteristic.value[length - 1]
            val lastButOneByte = characteristic.value[length - 2]

            // Example: a value ending 0x00, 0x01 gives VERSION_1_0 and one ending 0x03, 0x01 gives
            // VERSION_2_0. Any other ending, such as 0x02, 0x01, falls through to VERSION_1_1.
            when {
                lastByte.toInt() == 1 && lastButOneByte.toInt() == 0 -> {
                    callback?.onGetInfoSuccess(FirmwareVersion.VERSION_1_0.ordinal)

                    Log.d(tag, "Device info read characteristic success, version 1.0")
                }
                lastByte.toInt() == 1 && lastButOneByte.toInt() == 3 -> {
                    callback?.onGetInfoSuccess(FirmwareVersion.VERSION_2_0.ordinal)

                    Log.d(tag, "Device info read characteristic success, version 2.0")
                }
                else -> {
                    // The fallback also covers unexpected data, so this branch reports success
                    // whatever the tail holds.
                    callback?.onGetInfoSuccess(FirmwareVersion.VERSION_1_1.ordinal)

                    Log.d(tag, "Device info read characteristic success, version 1.1")
                }
            }
        }

        override fun onReadFailure(characteristic: BluetoothGattCharacteristic?) {
            callback?.onGetInfoFailure()

            Log.d(tag, "Device info read characteristic failure")
        }

    }

}
