/*
 * Plays a Mi Band for Robolectric tests. Construction puts the characteristics into the two
 * services and hooks the shadow device, so an app's connectGatt lands in accept. accept swaps in a
 * Relay callback and posts the connection report. Tests then set the values that reads return,
 * inspect the writes the Relay recorded, and arm one-shot failures that the Relay consumes.
 */
package com.solrelix.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Stand-in for the Mi Band, a device that is not rebuilt here. On top of Robolectric's Bluetooth
 * shadows it plays the band's side of the GATT talk: it is bonded and advertises while in range,
 * accepts connectGatt, reports the connection, offers the Mili and immediate-alert services and
 * answers discovery. Reads of BATTERY, REALTIME_STEPS and DEVICE_INFO answer with the bytes its
 * caller set; writes are acknowledged and kept in order, per characteristic. It can be told to fail
 * the next read or write, to lack a characteristic, or to drop the connection.
 */
class StandInBand(val mac: String = "88:0F:10:6A:2B:01", name: String = "MI") {

    companion object {
        private fun uuid(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

        val MILI_SERVICE = uuid("fee0")
        val ALERT_SERVICE = uuid("1802")
        val DEVICE_INFO = uuid("ff01")
        val DEVICE_NAME = uuid("ff02")
        val USER_INFO = uuid("ff04")
        val CONTROLS = uuid("ff05")
        val REALTIME_STEPS = uuid("ff06")
        val DEVICE_LE_PARAMS = uuid("ff09")
        val BATTERY = uuid("ff0c")
        val SELF_TEST = uuid("ff0d")
        val ALERT_LEVEL = uuid("2a06")

        private const val READ = BluetoothGattCharacteristic.PROPERTY_READ
        private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
    }

    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val device: BluetoothDevice = adapter.getRemoteDevice(mac)

    private val characteristics = mapOf(
            DEVICE_INFO to READ, DEVICE_NAME to READ, USER_INFO to (READ or WRITE), CONTROLS to WRITE,
            REALTIME_STEPS to (READ or NOTIFY), DEVICE_LE_PARAMS to (READ or WRITE), BATTERY to READ,
            SELF_TEST to WRITE, ALERT_LEVEL to WRITE
    ).mapValues { (uuid, properties) -> BluetoothGattCharacteristic(uuid, properties, 0) }

    private val services = listOf(
            BluetoothGattService(MILI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY),
            BluetoothGattService(ALERT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY))

    private val writes = LinkedHashMap<UUID, MutableList<ByteArray>>()
    private var gatt: BluetoothGatt? = null
    private var failNextRead = false
    private var failNextWrite = false

    init {
        characteristics.forEach { (uuid, c) -> service(uuid).addCharacteristic(c) }
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { newGatt -> accept(newGatt) }
    }

    /** The bytes the band answers a read of BATTERY with (level in percent first). */
    var battery: ByteArray? by value(BATTERY)
    /** The bytes the band answers a read of REALTIME_STEPS with (count, 4 bytes little endian). */
    var steps: ByteArray? by value(REALTIME_STEPS)
    /** The bytes the band answers a read of DEVICE_INFO with (firmware in the last two bytes). */
    var deviceInfo: ByteArray? by value(DEVICE_INFO)

    val isConnected: Boolean get() = gatt?.let { shadowOf(it).isConnected } ?: false

    /** Bonds the band and advertises it: to scans already running and to those started later. */
    fun putInRange(rssi: Int = -50) {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        advertise(rssi)
    }

    /** Advertises the band without bonding it. */
    fun advertise(rssi: Int = -50) {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Unlike a real advertisement, the result carries no scan record, so anything the app
        // takes from the record, such as the advertised name or service UUIDs, is absent. Running
        // scans get it regardless of their filters, with callback type 0 rather than one of
        // ScanSettings' callback types.
        val result = ScanResult(device, null, rssi, System.nanoTime())
        scanner.addScanResult(result)
        scanner.scanCallbacks.forEach { it.onScanResult(0, result) }
    }

    /** Every value written to the characteristic, oldest first. */
    fun written(characteristic: UUID): List<ByteArray> = writes[characteristic].orEmpty()

    fun clearWritten() = writes.clear()

    fun failNextRead() { failNextRead = true }

    fun failNextWrite() { failNextWrite = true }

    /** The band stops offering the characteristic (true) or offers it again (false). */
    fun lack(characteristic: UUID, lacking: Boolean = true) {
        val list = service(characteristic).characteristics
        list.remove(characteristics.getValue(characteristic))
        if (!lacking) list.add(characteristics.getValue(characteristic))
    }

    fun dropConnection() {
        gatt?.let { shadowOf(it).notifyDisconnection(mac) }
    }

    private fun service(characteristic: UUID) = if (characteristic == ALERT_LEVEL) services[1] else services[0]

    private fun value(characteristic: UUID) = object : kotlin.properties.ReadWriteProperty<Any?, ByteArray?> {
        override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): ByteArray? =
                characteristics.getValue(characteristic).value
        override fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: ByteArray?) {
            characteristics.getValue(characteristic).value = value
        }
    }

    private fun accept(newGatt: BluetoothGatt) {
        gatt = newGatt
        val shadow = shadowOf(newGatt)
        shadow.setGattCallback(Relay(shadow.gattCallback))
        services.forEach { shadow.addDiscoverableService(it) }
        // The band answers the connection request a moment later, as a real one does, unless the
        // app has closed it by then.
        Handler(Looper.getMainLooper()).post { if (!shadow.isClosed) shadow.notifyConnection(mac) }
    }

    /** Sits between the shadow and the app's callback: keeps the writes and fails on request. */
    private inner class Relay(private val app: BluetoothGattCallback) : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        @Deprecated("the app implements the old form")
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val failed = failNextRead
            failNextRead = false
            app.onCharacteristicRead(gatt, c, if (failed) BluetoothGatt.GATT_FAILURE else status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val failed = failNextWrite
            failNextWrite = false
            if (!failed) writes.getOrPut(c.uuid) { mutableListOf() }.add(c.value.copyOf())
            app.onCharacteristicWrite(gatt, c, if (failed) BluetoothGatt.GATT_FAILURE else status)
        }
    }
}
