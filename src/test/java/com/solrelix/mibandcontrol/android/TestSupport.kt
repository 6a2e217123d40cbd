/*
 * Helpers shared by the app's Robolectric tests. App code that starts MiBandCommandService only
 * leaves a recorded intent, and CommandHost.runStarted drains those intents into one service
 * instance. Because the work runs on the main looper and on the app's own threads, waitUntil polls
 * until the band or the provider shows the effect. The other helpers pair StandInBand, lay out
 * lists, and read or write provider rows.
 */
package com.solrelix.mibandcontrol.android

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.app.DialogFragment
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.solrelix.mibandcontrol.android.service.MiBandCommandService
import com.solrelix.mibandcontrol.android.service.MiBandCommandService.VibrationSubCommand
import com.solrelix.stubs.StandInBand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Runs the main looper, and lets real time pass for the app's Timer threads, until the condition
 * holds or the time is up.
 */
fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    // The condition is checked right after each idle, so one that already holds returns without
    // sleeping; past the deadline the assertion fails with "timed out".
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Lays the list out and returns its row views, first to last. */
fun RecyclerView.rows(): List<View> {
    // Rows exist only after measure and layout. The exact bounds of 1000 by 4000 pixels decide how
    // many rows get laid out, and only those are returned.
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 4000)
    return (0 until childCount).map { getChildAt(it) }
}

/** The text of the row's TextView with this id. */
fun View.text(id: Int): String = (findViewById(id) as TextView).text.toString()

/**
 * Opens a details screen's choice dialog through its row, taps the list item at index and presses
 * the button (Accept or Cancel).
 */
fun Activity.choose(row: Int, tag: String, list: Int, index: Int, button: Int) {
    findViewById<View>(row).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = (fragmentManager.findFragmentByTag(tag) as DialogFragment).dialog
    // The dialog's list may fill after the dialog shows, so this waits until the item at index
    // exists before tapping it.
    waitUntil { dialog.findViewById<RecyclerView>(list).adapter!!.itemCount > index }
    dialog.findViewById<RecyclerView>(list).rows()[index].performClick()
    dialog.findViewById<View>(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** One column of the first row that the query finds. */
fun column(uri: Uri, selection: String, column: String): String? =
        RuntimeEnvironment.getApplication().contentResolver.query(uri, null, selection, null, null)!!.use {
            if (it.moveToFirst()) it.getString(it.getColumnIndex(column)) else null
        }

/** Inserts one row through the app's provider. */
fun insert(uri: Uri, vararg values: Pair<String, Any>) {
    val row = ContentValues()
    // Int and Boolean values keep their type; anything else is stored as its toString, so 7L
    // becomes "7".
    values.forEach { (key, value) ->
        when (value) {
            is Int -> row.put(key, value)
            is Boolean -> row.put(key, value)
            else -> row.put(key, value.toString())
        }
    }
    RuntimeEnvironment.getApplication().contentResolver.insert(uri, row)
}

/** Bluetooth on, and the stand-in band in range and paired: its MAC is saved. */
fun pairedBand(): StandInBand {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val band = StandInBand()
    band.putInRange()
    SharedPrefs.setStringProperty(RuntimeEnvironment.getApplication(), R.string.key_device_mac_address, band.mac)
    return band
}

/**
 * Plays Android's part for MiBandCommandService, which Robolectric records but does not run: the
 * starts run in one service, created on the first one.
 */
class CommandHost {
    /**
     * The service is created lazily on the first run and then reused, so later starts reach the
     * same instance; starts supplies the start ids 1, 2, 3 in order.
     */
    private var service: ServiceController<MiBandCommandService>? = null
    private var starts = 0

    fun run(intent: Intent) {
        val controller = service ?: Robolectric.buildService(MiBandCommandService::class.java).create()
        service = controller
        controller.withIntent(intent).startCommand(0, ++starts)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only valid after run; with no service yet the !! throws.
     */
    fun destroy() = service!!.destroy()

    /** Runs the started command, which must be the sub-command, and waits until the band vibrates. */
    fun plays(band: StandInBand, subCommand: VibrationSubCommand) {
        assertEquals(subCommand.ordinal, runStarted().getIntExtra("vibrationSubCommandId", -1))
        // A vibration is a single byte 1 written to ALERT_LEVEL. Clearing afterwards keeps one
        // plays call from seeing another's writes.
        waitUntil { band.written(StandInBand.ALERT_LEVEL).any { it.single() == 1.toByte() } }
        band.clearWritten()
    }

    /** Runs, in order, every start that the app asked for, and returns the last one. */
    fun runStarted(): Intent {
        // Each run idles the main looper, which may record further starts, so the loop keeps
        // taking them until none is left and returns the last one. At least one start must be
        // recorded before this is called.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent = app.nextStartedService
        while (true) {
            run(intent)
            intent = app.nextStartedService ?: return intent
        }
    }
}
