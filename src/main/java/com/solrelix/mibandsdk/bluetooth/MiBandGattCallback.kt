/*
 * Connects to one band by MAC address and keeps its BluetoothGatt handle. It then issues
 * characteristic reads and writes through that handle and routes the asynchronous results back to
 * listeners. Control runs in this order: connectToDeviceWithMac, then onConnectionStateChange,
 * which starts discovery, then onServicesDiscovered. Only after that can readCharacteristic and
 * writeCharacteristic find their characteristics. Listeners are kept in maps keyed by
 * characteristic UUID; the result callbacks look them up by the UUID of the characteristic that
 * Android reports.
 */
package com.solrelix.mibandsdk.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solrelix.mibandsdk.listener.ConnectionListener
import com.solrelix.mibandsdk.listener.DataResultListener
import com.solrelix.mibandsdk.listener.NotifyListener
import com.solrelix.mibandsdk.listener.ReadListener
import com.solrelix.mibandsdk.listener.ResultListener
import com.solrelix.mibandsdk.listener.WriteListener
import com.solrelix.mibandsdk.model.ActionBytes.MiBandAction
import com.solrelix.mibandsdk.model.CharacteristicUuids
import com.solrelix.mibandsdk.model.CharacteristicUuids.Characteristic
import com.solrelix.mibandsdk.model.ServiceUuids
import com.solrelix.mibandsdk.model.ServiceUuids.MiBandService
import java.util.UUID

/**
 * GATT callback for one band. gatt is kept from the connection request on, so it can be closed
 * before discovery; reads and writes work only after a successful onServicesDiscovered.
 */
class MiBandGattCallback : BluetoothGattCallback() {

  /**
   * Main variables
   */

  private var connectionListener: ConnectionListener? = null
  /**
   * Assigned when the posted connectGatt runs, assigned again on successful discovery, and cleared
   * on disconnect; while it is null, reads and writes end in onFailure because the characteristic
   * lookup yields null.
   */
  private var gatt: BluetoothGatt? = null

  /**
   * Holds one listener per characteristic UUID, so a newer registration replaces an older one and
   * both pending operations report to the newer listener.
   */
  private val notifyListeners: HashMap<UUID, NotifyListener?> = hashMapOf()
  private val readListeners: HashMap<UUID, ReadListener?> = hashMapOf()
  private val writeListeners: HashMap<UUID, WriteListener?> = hashMapOf()

  val debugTag: String = "MiBandCommunicator"

  /**
   * UUID Variables
   */

  private val clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

  /**
   * Getters for main variables
   */

  val bluetoothGatt: BluetoothGatt?
    get() = gatt

  /**
   * Null until the posted connect block has run, and again after a disconnect.
   */
  val bluetoothDevice: BluetoothDevice?
    get() = gatt?.device

  /**
   * An empty MAC returns without any callback; otherwise gatt is set later on the main looper, so
   * bluetoothGatt may still be null when this returns.
   */
  fun connectToDeviceWithMac(context: Context, mac: String, listener: ConnectionListener?) {
    if (mac.isNotEmpty()) {
      connectionListener = listener

      Handler(Looper.getMainLooper()).post {
        gatt = BluetoothAdapter.getDefaultAdapter()
          .getRemoteDevice(mac)
          .connectGatt(context, false, this@MiBandGattCallback)
      }

    }
  }

  /**
   * Results arrive in onServicesDiscovered; onConnectionStateChange also starts discovery by
   * itself on connect.
   */
  fun discoverDeviceService() {
    gatt?.discoverServices()
  }

  fun disconnectFromDevice() {
    gatt?.disconnect()
    gatt?.close()
    // close() unregisters this callback, so onDisconnected may not come to clear it.
    gatt = null
  }

  /**
   * dataListener only says whether the write could be issued, while writeListener receives the
   * later per-characteristic result in onCharacteristicWrite.
   */
  fun writeCharacteristic(service: MiBandService,
                          accessPoint: Characteristic,
                          actionByteData: ByteArray,
                          action: MiBandAction,
                          dataListener: DataResultListener?,
                          writeListener: WriteListener?) {
    val serviceUUID = ServiceUuids().getMiBandServiceUUID(service)
    val accessUUID = CharacteristicUuids().getMiBandAccessUUID(accessPoint)

    if (writeListeners.containsKey(accessUUID)) {
      writeListeners.remove(accessUUID)
    }

    // Registered before the post so that onCharacteristicWrite finds it; a null writeListener
    // clears the entry.
    writeListeners[accessUUID] = writeListener

    // The lock covers only the post call; the runnable runs later on the main thread.
    synchronized(this) {
      Handler(Looper.getMainLooper()).post {
        try {
          // This is null when gatt is null, services are not yet discovered, or the characteristic
          // is absent; each of these cases reports onFailure.
          val characteristic = bluetoothGatt?.getService(serviceUUID)?.getCharacteristic(accessUUID)

          if (characteristic == null) {
            dataListener?.onFailure(action)
          } else {
            characteristic.let {
              it.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
              it.value = actionByteData
            }

            // A true result only means the stack accepted the request.
            if (bluetoothGatt?.writeCharacteristic(characteristic) == true) {
              dataListener?.onSuccess(action)
            } else {
              dataListener?.onFailure(action)
            }
          }
        } catch (e: Exception) {
          // Exceptions inside the runnable are logged and reported as failure, not rethrown on the
          // main thread.
          Log.e(debugTag, "Unable to send action data", e)
          dataListener?.onFailure(action)
        }
      }
    }
  }

  /**
   * Unlike writeCharacteristic, this runs on the calling thread; resultListener reports whether
   * the read started, and the value comes to readListener in onCharacteristicRead.
   */
  fun readCharacteristic(service: MiBandService,
                         accessPoint: Characteristic,
                         resultListener: ResultListener?,
                         readListener: ReadListener?) {
    val serviceUUID = ServiceUuids().getMiBandServiceUUID(service)
    val accessUUID = CharacteristicUuids().getMiBandAccessUUID(accessPoint)

    readListeners[accessUUID] = readListener

    try {
      val characteristic = bluetoothGatt?.getService(serviceUUID)?.getCharacteristic(accessUUID)

      if (characteristic == null) {
        resultListener?.onFailure()
      } else {
        if (bluetoothGatt?.readCharacteristic(characteristic) == true) {
          resultListener?.onSuccess()
        } else {
          resultListener?.onFailure()
        }
      }
    } catch (e: Exception) {
      Log.e(debugTag, "Unable to read action data", e)
      resultListener?.onFailure()
    }
  }

  /**
   * The branch is chosen by newState alone; status is only passed to super.
   */
  override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
    super.onConnectionStateChange(gatt, status, newState)

    when (newState) {
      BluetoothProfile.STATE_CONNECTED -> {
        // Discovery starts here, so onConnected runs before onDiscoveredSuccess.
        gatt?.discoverServices()
        connectionListener?.onConnected()
      }
      BluetoothProfile.STATE_DISCONNECTED -> {
        // onDisconnected runs before the field is cleared, so bluetoothGatt is still non-null
        // inside that callback.
        gatt?.close()
        connectionListener?.onDisconnected()
        this.gatt = null
      }
      else -> Log.d(debugTag, "Unprocessed bluetooth state")
    }

  }

  override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
    super.onServicesDiscovered(gatt, status)

    when (status) {

      BluetoothGatt.GATT_SUCCESS -> {
        // Stores the handle the stack reports, so reads and writes use the discovered services.
        this.gatt = gatt

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          // requestConnectionPriority exists only from API 21, hence the version check.
          bluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        }

        connectionListener?.onDiscoveredSuccess()
      }

      else -> connectionListener?.onDiscoveredFailure()
    }
  }

  /**
   * The listener is looked up by the reported UUID and stays registered afterwards; GATT_SUCCESS
   * selects onReadSuccess, and any other status selects onReadFailure.
   */
  override fun onCharacteristicRead(gatt: BluetoothGatt?,
                                    characteristic: BluetoothGattCharacteristic?,
                                    status: Int) {
    super.onCharacteristicRead(gatt, characteristic, status)
    characteristic?.uuid?.let {
      val listener = readListeners[it]

      when (status) {
        BluetoothGatt.GATT_SUCCESS -> listener?.onReadSuccess(characteristic)
        else -> listener?.onReadFailure(characteristic)
      }
    }
  }

  override fun onCharacteristicWrite(gatt: BluetoothGatt?,
                                     characteristic: BluetoothGattCharacteristic?,
                                     status: Int) {

    super.onCharacteristicWrite(gatt, characteristic, status)
    // If no listener is registered for the UUID, the result is dropped.
    characteristic?.uuid?.let {
      val listener = writeListeners[it]
      Log.d("Debug", "Characteristic write success")
      when (status) {
        BluetoothGatt.GATT_SUCCESS -> listener?.onWriteSuccess(characteristic)
        else -> listener?.onWriteFailure(characteristic)
      }
    }
  }

  /**
   * A value reaches onNotify only when it is non-null and a listener is registered for the
   * characteristic's UUID.
   */
  override fun onCharacteristicChanged(gatt: BluetoothGatt?,
                                       characteristic: BluetoothGattCharacteristic?) {

    super.onCharacteristicChanged(gatt, characteristic)
    characteristic?.uuid?.let {

      if (characteristic?.value != null) {
        if (notifyListeners.containsKey(it)) {
          val listener = notifyListeners[it]
          listener?.onNotify(characteristic.value)
        }
      }
    }

  }


}
