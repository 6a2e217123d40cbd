/*
 * Scans for Mi Band devices over Bluetooth LE, matching them by two MAC address prefixes, and
 * reports the growing list to a ScanListener once a second. startScan seeds the list with bonded
 * matching devices, starts a ScanTimer on a Handler, and begins either the legacy adapter scan or
 * the BluetoothLeScanner scan depending on the Android version. Both scan callbacks append new
 * matches to the same list that the timer reports. stopScan cancels the timer and the scan.
 * isScanningAvailable reads a null timer as no scan running.
 */
package com.solrelix.mibandsdk.vibration

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Build
import android.os.Handler
import android.util.Log
import com.solrelix.mibandsdk.listener.ScanListener

class MiBandScannerController(miBandScanCallback: ScanListener) {

    private val tag = "MiBandScannerController"

    private val macPrefixPrimary = "88:0F:10"
    private val macPrefixSecondary = "C8:0F:10"

    private var scanListener: ScanListener? = miBandScanCallback

    private var scanTimer: ScanTimer? = null
    private val searchDuration = 600

    /**
     * Shared by the timer and both scan callbacks. The contains checks keep each device in it
     * once.
     */
    private var foundDevices: ArrayList<BluetoothDevice> = ArrayList()

    fun getSearchDurationOffset() = searchDuration

    fun isScanningAvailable(): Boolean {
        return scanTimer == null
    }

    fun startScan() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Log.e(tag, "Unable to get bluetooth adapter")
            return
        }

        foundDevices.clear()
        // The list is replaced, not just cleared, with the bonded matches, so each scan starts
        // from the paired bands rather than from an empty list.
        foundDevices = findBondedMiBands()

        // The timer starts before the scan, and its first tick is posted with zero delay, so
        // progress reports begin at once.
        scanTimer = ScanTimer()
        scanTimer?.startTimer()

        // Below API 21 only the adapter's LeScanCallback API exists. From 21 on, the
        // BluetoothLeScanner is used; it can be null, for example when Bluetooth is off, hence the
        // safe call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            adapter.startLeScan(leScanCallback)
        } else {
            val scanner = adapter.bluetoothLeScanner
            scanner?.startScan(getScanCallback())
        }
    }

    fun stopScan() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
            Log.e(tag, "Unable to get bluetooth adapter")
            return
        }

        scanTimer?.stopTimer()
        scanTimer = null

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            adapter.stopLeScan(leScanCallback)
        } else {
            val scanner = adapter.bluetoothLeScanner
            // Stopping needs the same callback object that started the scan. getScanCallback
            // returns the single lazily created instance, so the start and stop calls match.
            scanner?.stopScan(getScanCallback())
        }
    }

    private fun findBondedMiBands(): ArrayList<BluetoothDevice> {
        val bonded = ArrayList<BluetoothDevice>()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter != null) {
            val pairedDevices = adapter.bondedDevices
            for (d in pairedDevices) {
                // The match ignores case, so an address such as 88:0f:10:aa:bb:cc also counts.
                if (d.address.startsWith(macPrefixPrimary, true)
                        || d.address.startsWith(macPrefixSecondary, true))
                    bonded.add(d)
            }
        }
        return bonded
    }

    //region CALLBACKS

    /**
     * Timer that counts seconds and reports scan progress
     * */
    private inner class ScanTimer {

        private var handler: Handler? = null

        fun startTimer() {
            // Handler() binds to the calling thread's Looper, so startScan must run on a thread
            // that has one, and every tick then runs on that thread.
            handler = Handler()
            handler?.postDelayed(tickTask, 0)
        }

        fun stopTimer() {
            if (handler != null) {
                handler?.removeCallbacks(tickTask)
                handler = null
                // Reset here so the next scan's reports count again from 1.
                elapsedSeconds = 0
            }
        }

        private var elapsedSeconds = 0

        private val tickTask: Runnable = object : Runnable {
            override fun run() {
                tick()
            }
        }

        private fun tick() {
            // The count increases before reporting, so the immediate first tick reports 1 and
            // later ticks report 2, 3 and so on, one second apart.
            elapsedSeconds++

            scanListener?.onMiBandScanProgress(foundDevices, elapsedSeconds)

            // Reposts itself every 1000 ms until stopTimer removes the pending task.
            handler?.postDelayed(tickTask, 1000)
        }

    }

    // Old API callback
    private val leScanCallback = object : BluetoothAdapter.LeScanCallback {

        override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {

            if (device.address.startsWith(macPrefixPrimary, true)
                    || device.address.startsWith(macPrefixSecondary, true)) {

                if (!foundDevices.contains(device))
                    foundDevices.add(device)
            }
        }

    }

    // New API callback
    private val scanCallbackPostLollipop: ScanCallback by lazy {
        object : ScanCallback() {

            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                val device = result?.device

                if (device!!.address.startsWith(macPrefixPrimary, true)
                        || device.address.startsWith(macPrefixSecondary, true)) {

                    if (!foundDevices.contains(device))
                        foundDevices.add(device)
                }
            }

            override fun onBatchScanResults(list: MutableList<ScanResult>?) {
                super.onBatchScanResults(list)
            }

            override fun onScanFailed(errorCode: Int) {
                // A failure ends the progress reports by stopping and clearing the timer, which
                // makes isScanningAvailable true again.
                scanListener?.onMiBandScanFailure()

                scanTimer?.stopTimer()
                scanTimer = null
            }

        }
    }

    private fun getScanCallback(): ScanCallback {
        return scanCallbackPostLollipop
    }

    //endregion

}
