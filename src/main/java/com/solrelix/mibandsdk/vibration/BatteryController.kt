/*
 * Reads the band's battery characteristic from the MILI service and hands the decoded BatteryInfo
 * to a DeviceInfoListener. getBatteryInfo stores the caller's listener and then asks the GATT
 * callback to read. The outcome arrives later on one of two listener objects: one reports whether
 * the read could be issued, and the other receives the characteristic. Every failure path and the
 * success path report through the stored listener. A second call that replaces the listener before
 * an earlier read answers therefore routes that answer to the newer listener.
 */
package com.solrelix.mibandsdk.vibration

import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import com.solrelix.mibandsdk.bluetooth.MiBandGattCallback
import com.solrelix.mibandsdk.callback.DeviceInfoListener
import com.solrelix.mibandsdk.callback.DeviceUpdateListener
import com.solrelix.mibandsdk.listener.NotifyListener
import com.solrelix.mibandsdk.listener.ReadListener
import com.solrelix.mibandsdk.listener.ResultListener
import com.solrelix.mibandsdk.model.BatteryInfo
import com.solrelix.mibandsdk.model.CharacteristicUuids
import com.solrelix.mibandsdk.model.ServiceUuids

class BatteryController(bluetoothCommunicator: MiBandGattCallback) {

    private val tag = "BatteryController"

    private val communicator = bluetoothCommunicator

    private var batteryCallback: DeviceInfoListener? = null
    private var updateCallback: DeviceUpdateListener? = null


    fun getBatteryInfo(callback: DeviceInfoListener?) {
        // Kept in a field because the result comes back asynchronously. With a null listener the
        // read still runs, but its outcome is only logged.
        this.batteryCallback = callback

        communicator.readCharacteristic(ServiceUuids.MiBandService.MILI_SERVICE,
                CharacteristicUuids.Characteristic.BATTERY,
                readStatusListener,
                readValueListener)
    }

    // CALLBACKS

    private val readStatusListener = object : ResultListener {

        override fun onSuccess() {
            Log.d(tag, "Battery info read success")
        }

        // The read could not be started, so no value will arrive, and the listener gets its
        // failure here.
        override fun onFailure() {
            batteryCallback?.onGetInfoFailure()

            Log.d(tag, "Battery info read failure")
        }

    }

    private val readValueListener = object : ReadListener {

        override fun onReadSuccess(characteristic: BluetoothGattCharacteristic?) {
            if (characteristic == null) {
                batteryCallback?.onGetInfoFailure()

                Log.d(tag, "Battery characteristic is null")
                return
            }

            // The read callback can deliver any characteristic, so its UUID is compared with the
            // battery one. A mismatch is reported as failure rather than parsed.
            val receivedUUID = characteristic.uuid
            val expectedUuid = CharacteristicUuids().getMiBandAccessUUID(CharacteristicUuids.Characteristic.BATTERY)
            if (!expectedUuid.equals(receivedUUID)) {
                batteryCallback?.onGetInfoFailure()

                Log.d(tag, "Is not a battery characteristic")
                return
            }

            // A null result from fromBytes marks bytes it could not decode, and that is reported
            // as a failure too.
            val batteryInfo = BatteryInfo().fromBytes(characteristic.value)
            if (batteryInfo == null) {
                Log.d(tag, "Battery info read battery bytes failure")

                batteryCallback?.onGetInfoFailure()
            } else {
                batteryCallback?.onGetInfoSuccess(batteryInfo)

                Log.d(tag, "Battery info read characteristic success")
            }
        }

        override fun onReadFailure(characteristic: BluetoothGattCharacteristic?) {
            batteryCallback?.onGetInfoFailure()

            Log.d(tag, "Battery info read characteristic failure")
        }

    }

    private val notifyListener = object : NotifyListener {

        override fun onNotify(data: ByteArray) {
            val batteryInfo = BatteryInfo().fromBytes(data)
            batteryInfo?.let { updateCallback?.onUpdate(batteryInfo) }
        }
    }

}
