/*
 * Lets the user scan for bands, pick one and confirm it by feeling it vibrate. The floating button
 * starts or stops MiBandScannerController, whose progress fills DevicesAdapter. Tapping a listed
 * device saves its MAC in SharedPrefs and connects through MiBandGattCallback. After service
 * discovery it asks MiBandCommandService for device info and runs a long vibration, then
 * DeviceCheckDialog asks whether the band vibrated, and a yes opens MainActivity and closes this
 * screen. Bluetooth state, read in onResume and received from the event bus, controls
 * BluetoothStatusDialog and whether the button is enabled, and async callbacks check the resumed
 * flag before touching views.
 */
package com.solrelix.mibandcontrol.android.ui.search

import android.app.ProgressDialog
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.TextView
import com.solrelix.mibandcontrol.android.EventBusProvider
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.event.BluetoothState
import com.solrelix.mibandcontrol.android.service.MiBandCommandService
import com.solrelix.mibandcontrol.android.ui.MainActivity
import com.solrelix.mibandcontrol.android.util.AppUtils
import com.solrelix.mibandsdk.bluetooth.MiBandGattCallback
import com.solrelix.mibandsdk.callback.VibrateListener
import com.solrelix.mibandsdk.listener.ConnectionListener
import com.solrelix.mibandsdk.listener.ScanListener
import com.solrelix.mibandsdk.model.Vibration
import com.solrelix.mibandsdk.vibration.MiBandScannerController
import com.solrelix.mibandsdk.vibration.VibrationController
import kotlin.properties.Delegates
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DevicesSearchActivity : AppCompatActivity(),
        BluetoothStatusDialog.OnBluetoothDialogListener,
        DeviceCheckDialog.OnDeviceCheckCallback {

    /**
     * Delegates.notNull throws if a view is read before initViews assigns it in onCreate;
     * devicesAdapter is assigned later in onCreate.
     */
    private var tvInfo: TextView by Delegates.notNull()
    private var rvDevices: RecyclerView  by Delegates.notNull()
    private var fabSearch: FloatingActionButton by Delegates.notNull()
    private var tvTitleDeviceList: TextView by Delegates.notNull()
    private var tvTitleMessage: TextView by Delegates.notNull()
    private var devicesAdapter: DevicesAdapter  by Delegates.notNull()

    private var miBandScanner: MiBandScannerController? = null
    private var vibrationController: VibrationController? = null
    private var communicator: MiBandGattCallback? = null

    /**
     * Taken from the tapped device; deviceChecked only moves on to MainActivity when it is set.
     */
    private var selectedMacAddress: String? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * True between onResume and onPause. Callbacks from scanning and vibration skip view updates
     * and dialog display while it is false.
     */
    private var resumed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_devices_search)

        initViews()

        fabSearch.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.bg_floating_btn_add_default))

        miBandScanner = MiBandScannerController(scanCallback)

        communicator = MiBandGattCallback()
        // The controller is given the same callback object that connectToDeviceWithMac uses below.
        vibrationController = VibrationController(this, communicator as MiBandGattCallback)

        devicesAdapter = DevicesAdapter(this, deviceClickListener)
        rvDevices.layoutManager = LinearLayoutManager(this)
        rvDevices.itemAnimator = DefaultItemAnimator()
        rvDevices.adapter = devicesAdapter
        EventBusProvider.eventBus.register(this)
    }

    private val deviceClickListener = object : DevicesAdapter.OnDeviceClickListener {
        override fun onDeviceClick(device: BluetoothDevice) {
            // Stops the scan and resets the button before connecting.
            stopSearch()

            selectedMacAddress = device.address
            if (selectedMacAddress != null) {
                // Saved before connecting so that the No button in DeviceCheckDialog can clear it
                // again.
                SharedPrefs.setStringProperty(baseContext, R.string.key_device_mac_address, selectedMacAddress!!)
                // The progress stays up until disconnection, a discovery failure or the vibration
                // result hides it.
                setProgressVisible(true)
                communicator?.connectToDeviceWithMac(baseContext, device.address, connectionListener)
            }
        }

    }

    private val scanClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // A null scanner counts as unavailable, so the click then stops the search; the same
            // button both starts and stops scanning.
            if (miBandScanner?.isScanningAvailable() ?: false) {
                if (!AppUtils.isBluetoothEnabled()) {
                    // Uses the same tag as showBluetoothDialog, so that method can find this
                    // dialog and remove it later.
                    BluetoothStatusDialog().show(fragmentManager, "bluetoothStatusDialog")
                } else {
                    startSearch()
                }
            } else {
                stopSearch()
            }
        }
    }

    private val scanCallback = object : ScanListener {
        override fun onMiBandScanProgress(devices: ArrayList<BluetoothDevice>?, durationOffset: Int) {
            if (resumed) {
                // When the reported offset equals the scanner's search duration offset, the
                // not-found dialog is shown unless one with that tag is already present; the list
                // is updated either way.
                if (durationOffset == miBandScanner?.getSearchDurationOffset()) {
                    val dialog = fragmentManager.findFragmentByTag("miBandNotFoundDialog")
                    if (dialog == null) {
                        MiBandNotFoundDialog().show(fragmentManager, "miBandNotFoundDialog")
                    }
                }
                devicesAdapter.swapData(devices)
            }
        }

        override fun onMiBandScanFailure() {
            stopSearch()
        }
    }

    private val connectionListener = object : ConnectionListener {
        override fun onConnected() {
            // no op
        }

        override fun onDisconnected() {
            // Posted with runOnUiThread because these connection callbacks are not assumed to run
            // on the main thread.
            runOnUiThread { setProgressVisible(false) }
        }

        override fun onDiscoveredSuccess() {
            // Sends the enum ordinal as an int; the service must read the same "command" extra and
            // map the ordinal back.
            startCommand(MiBandCommandService.Command.GET_DEVICE_INFO.ordinal)
            runOnUiThread {
                // A single long vibration lets the user tell which band is connected; its result
                // decides whether DeviceCheckDialog appears.
                vibrationController?.startVibration(Vibration(Vibration.SegmentType.VIBRATION,
                        Vibration.VibrationDuration.LONG), vibrationListener)
            }
        }

        override fun onDiscoveredFailure() {
            runOnUiThread { setProgressVisible(false) }
        }
    }

    private val vibrationListener = object : VibrateListener {
        override fun onVibrateActionSuccess() {
            runOnUiThread {
                if (resumed) {
                    setProgressVisible(false)
                    // Shown only while resumed; a Yes there leads to deviceChecked.
                    DeviceCheckDialog().show(fragmentManager, "deviceCheckDialog")
                }
            }
        }

        override fun onVibrateActionFailure() {
            if (resumed) {
                setProgressVisible(false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true

        // Runs after resumed is set, because showBluetoothDialog does nothing while it is false;
        // Bluetooth is checked again each time the screen returns.
        showBluetoothDialog(AppUtils.isBluetoothEnabled())
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusProvider.eventBus.unregister(this)

        // resumed is already false here, so stopSearch only stops the scanner and leaves the views
        // alone.
        stopSearch()
        progressDialog?.dismiss()
        communicator?.disconnectFromDevice()
    }


    private fun initViews() {
        tvInfo = this.findViewById(R.id.devices_search_tv_info) as TextView
        rvDevices = this.findViewById(R.id.devices_search_rv_list) as RecyclerView
        fabSearch = this.findViewById(R.id.devices_search_fab) as FloatingActionButton
        tvTitleDeviceList = this.findViewById(R.id.devices_search_tv_title_device_list) as TextView
        tvTitleMessage = this.findViewById(R.id.devices_search_tv_title_message) as TextView

        fabSearch.setOnClickListener(scanClickListener)
    }

    /**
     * Start search process - start bluetooth scan and update view on screen
     */
    private fun startSearch() {
        miBandScanner?.startScan()

        fabSearch.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_stop))
        fabSearch.backgroundTintList = ColorStateList.valueOf(resources.getColor(R.color.color_red))

        tvTitleDeviceList.text = getString(R.string.text_search_choose_miband)
        tvInfo.text = getString(R.string.text_search_stop_search)

        tvTitleDeviceList.visibility = View.INVISIBLE
        tvTitleMessage.visibility = View.VISIBLE
    }

    /**
     * Stop search process - stop bluetooth scan and update view on screen
     */
    private fun stopSearch() {
        miBandScanner?.stopScan()

        // The scanner is always stopped; view changes are skipped when not resumed, as from
        // onDestroy or a callback arriving while paused.
        if (resumed) {
            fabSearch.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_find))
            fabSearch.backgroundTintList = ColorStateList.valueOf(resources
                    .getColor(R.color.bg_floating_btn_add_default))

            tvTitleDeviceList.text = getString(R.string.text_search_choose_miband)
            tvInfo.text = getString(R.string.text_search_miband)
        }
    }

    private fun startCommand(command: Int) {
        val intentCommand = Intent(this@DevicesSearchActivity, MiBandCommandService::class.java)
        intentCommand.putExtra("command", command)
        startService(intentCommand)
    }

    private fun showBluetoothDialog(isBluetoothOn: Boolean) {
        if (resumed) {
            // Bluetooth on: any leftover prompt is removed and the search button is enabled.
            if (isBluetoothOn) {
                val dialogFragment = fragmentManager.findFragmentByTag("bluetoothStatusDialog")
                if (dialogFragment != null) {
                    fragmentManager.beginTransaction().remove(dialogFragment).commit()
                }

                fabSearch.isEnabled = true
            } else {
                // Bluetooth off: searching is disabled and the prompt is shown only if no fragment
                // with that tag exists yet.
                fabSearch.isEnabled = false

                var dialog = fragmentManager.findFragmentByTag("bluetoothStatusDialog")
                if (dialog == null) {
                    dialog = BluetoothStatusDialog()
                    dialog.show(fragmentManager, "bluetoothStatusDialog")
                }
            }
        }
    }

    override fun onTurnOnClick() {
        // Only opens Bluetooth settings; the search button is enabled later, by a state check in
        // onResume or onBluetoothStateChanged.
        AppUtils.openBluetoothSettings(this)
    }

    override fun deviceChecked() {
        // Yes was pressed, but with no selected MAC there is nothing to continue with, so the
        // screen stays.
        if (selectedMacAddress == null) {
            Log.d("Debug", "Device mac is null")
        } else {
            // finish removes this screen, so Back from MainActivity does not return to the search.
            startActivity(Intent(applicationContext, MainActivity::class.java))
            this.finish()
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        // The dialog is created once, on first use, and reused afterwards; the user can cancel it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT)
            progressDialog?.setCancelable(true)
            progressDialog?.setMessage(getString(R.string.text_connecting))
        }

        if (visible) {
            // show and cancel are called only when they change visibility, so repeated calls with
            // the same value do nothing.
            if (progressDialog == null || !progressDialog!!.isShowing) {
                progressDialog?.show()
            }
        } else {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog?.cancel()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBluetoothStateChanged(event: BluetoothState) {
        setProgressVisible(false)
        stopSearch()
        showBluetoothDialog(event.isBluetoothOn)
    }
}
