/*
 * Robolectric tests for DevicesSearchActivity, run against StandInBand instances on a shadowed
 * Bluetooth adapter. @Before turns Bluetooth on and puts one band in range, and each test then
 * opens the screen through the shared controller. The tests drive the floating button to start and
 * stop BLE scans and check which MAC addresses the list shows. They also cover the Bluetooth-off
 * dialog and its recovery after a state broadcast. pair() takes the flow through tapping a row up
 * to the device-check dialog, whose Yes and No answers decide whether the saved MAC stays.
 */
package com.solrelix.mibandcontrol.android.ui

import android.app.AlertDialog
import android.app.DialogFragment
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.service.MiBandCommandService
import com.solrelix.mibandcontrol.android.ui.search.DevicesSearchActivity
import com.solrelix.mibandcontrol.android.CommandHost
import com.solrelix.mibandcontrol.android.rows
import com.solrelix.mibandcontrol.android.text
import com.solrelix.mibandcontrol.android.waitUntil
import com.solrelix.mibandsdk.model.FirmwareVersion
import com.solrelix.stubs.StandInBand
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SearchAndPairTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shadowed by Robolectric; setEnabled on its shadow decides what state the screen sees.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var band: StandInBand

    @Before
    fun bandInRange() {
        shadowOf(adapter).setEnabled(true)
        band = StandInBand()
        // Every test starts with this band in range. Each test then chooses whether it advertises.
        band.putInRange()
    }

    /**
     * Built as a field, so each test instance has its own controller and close() always has one to
     * tear down.
     */
    private val controller = Robolectric.buildActivity(DevicesSearchActivity::class.java)

    private fun open(): ActivityController<DevicesSearchActivity> = controller.setup()

    /** The screen stays on the app's one event bus until it is destroyed. */
    @After
    fun close() {
        if (!controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    private fun DevicesSearchActivity.fab() = findViewById(R.id.devices_search_fab) as FloatingActionButton
    private fun DevicesSearchActivity.list() = findViewById(R.id.devices_search_rv_list) as RecyclerView
    /**
     * The MAC text of every visible row, in list order.
     */
    private fun DevicesSearchActivity.listed() = list().rows().map { it.text(R.id.devices_tv_mac) }
    private fun DevicesSearchActivity.dialog(tag: String) = fragmentManager.findFragmentByTag(tag) as DialogFragment?
    private fun DevicesSearchActivity.answer(tag: String, button: Int) {
        (dialog(tag)!!.dialog as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theButtonScansListsTheBandAndStopsAgain() {
        // A second band advertises at another address, yet the list below must hold only band.mac.
        StandInBand("11:22:33:44:55:66").advertise()
        val activity = open().get()

        // The first click starts a scan. The info text switches to the stop label and one scan
        // callback is registered.
        activity.fab().performClick()
        waitUntil { activity.list().adapter!!.itemCount > 0 }
        assertEquals(listOf(band.mac), activity.listed())
        assertEquals(context.getString(R.string.text_search_stop_search),
                (activity.findViewById(R.id.devices_search_tv_info) as TextView).text)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        assertEquals(1, scanner.scanCallbacks.size)

        // The second click unregisters the callback and restores the search label.
        activity.fab().performClick()
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertEquals(context.getString(R.string.text_search_miband),
                (activity.findViewById(R.id.devices_search_tv_info) as TextView).text)
    }

    @Test
    fun bothBandPrefixesAreListedOnceAndOthersLeftOut() {
        // Created before the scan, but it only advertises once scanning has started.
        val second = StandInBand("C8:0F:10:00:00:02")
        val activity = open().get()
        activity.fab().performClick()
        second.advertise()
        band.advertise()
        // This address is not one of the accepted prefixes and must never be listed.
        StandInBand("88:0F:11:00:00:03").advertise()
        waitUntil { activity.list().adapter!!.itemCount == 2 }
        // After a second more of scanning the count is still 2, so repeated advertisements add no
        // duplicate rows.
        Thread.sleep(1100)
        waitUntil { activity.list().adapter!!.itemCount == 2 }
        assertEquals(listOf(band.mac, second.mac), activity.listed())
    }

    @Test
    fun bluetoothOffShowsTheTurnOnDialogAndAnEventResyncs() {
        // Bluetooth is off before the screen is built, so it opens disabled and shows the status
        // dialog.
        shadowOf(adapter).setEnabled(false)
        val activity = open().get()
        assertFalse(activity.fab().isEnabled)
        activity.answer("bluetoothStatusDialog", DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(adapter).setEnabled(true)
        // The STATE_ON broadcast alone must re-enable the button and dismiss the dialog.
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        waitUntil { activity.fab().isEnabled }
        assertNull(activity.dialog("bluetoothStatusDialog"))
    }

    /**
     * Scans, taps the first row and waits for the device-check dialog, with a larger limit than
     * the default wait because connecting takes longer.
     */
    private fun pair(): DevicesSearchActivity {
        val activity = open().get()
        activity.fab().performClick()
        waitUntil { activity.list().adapter!!.itemCount > 0 }
        activity.list().rows()[0].performClick()
        waitUntil(8000) { activity.dialog("deviceCheckDialog") != null }
        return activity
    }

    @Test
    fun tappingTheBandPairsItAndYesOpensTheMainScreen() {
        // The last two bytes, 3 and 1, map to VERSION_2_0, as firmwareIsTakenFromTheLastTwoBytes
        // shows, and that is the type checked below.
        band.deviceInfo = byteArrayOf(1, 2, 3, 1)
        val activity = pair()

        assertEquals(band.mac, SharedPrefs.getStringProperty(context, R.string.key_device_mac_address))
        // Pairing writes exactly one alert level of 1 to the band.
        assertEquals(1, band.written(StandInBand.ALERT_LEVEL).count { it.single() == 1.toByte() })

        // runStarted returns the service intent that was started; its command extra must be
        // GET_DEVICE_INFO.
        val command = CommandHost().runStarted()
        assertEquals(MiBandCommandService.Command.GET_DEVICE_INFO.ordinal, command.getIntExtra("command", -1))
        // The device type is stored as the FirmwareVersion ordinal.
        waitUntil { SharedPrefs.getIntProperty(context, R.string.key_device_type) == FirmwareVersion.VERSION_2_0.ordinal }

        activity.answer("deviceCheckDialog", DialogInterface.BUTTON_POSITIVE)
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noClearsTheSavedMac() {
        val activity = pair()
        // ifEmpty turns an empty MAC into null, so this fails if pairing saved nothing.
        assertNotNull(SharedPrefs.getStringProperty(context, R.string.key_device_mac_address).ifEmpty { null })

        activity.answer("deviceCheckDialog", DialogInterface.BUTTON_NEGATIVE)
        assertEquals("", SharedPrefs.getStringProperty(context, R.string.key_device_mac_address))
        // After No, the MAC is cleared and no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
