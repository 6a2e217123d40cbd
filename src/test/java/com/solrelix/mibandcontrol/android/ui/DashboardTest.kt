package com.solrelix.mibandcontrol.android.ui

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.service.MiBandCommandService.Command
import com.solrelix.mibandcontrol.android.ui.widget.BatteryLevelView
import com.solrelix.mibandcontrol.android.CommandHost
import com.solrelix.mibandcontrol.android.waitUntil
import com.solrelix.stubs.StandInBand
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    private val context = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val band = StandInBand()
    private val host = CommandHost()
    /**
     * One controller per test instance; close() destroys it even when a test has only run setup().
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java)

    /** The dashboard stays on the app's one event bus until it is destroyed. */
    @After
    fun close() {
        main.pause().stop().destroy()
    }

    @Test
    fun showsTheBandsBatteryThenItsStepsAgainstTheGoal() {
        shadowOf(adapter).setEnabled(true)
        band.putInRange()
        band.battery = byteArrayOf(72)
        // Four step bytes that the steps view below is expected to show as 5000.
        band.steps = byteArrayOf(0x88.toByte(), 0x13, 0, 0)
        SharedPrefs.setStringProperty(context, R.string.key_device_mac_address, band.mac)
        SharedPrefs.setIntProperty(context, R.string.key_steps_day_goal, 10000)

        val main = this.main.setup().get()
        val progress = main.findViewById<View>(R.id.dashboard_info_loading_pb)
        // The progress bar shows until the steps reply arrives.
        assertEquals(View.VISIBLE, progress.visibility)

        // peek leaves the intent queued, so runStarted can still run it.
        assertEquals(Command.GET_BATTERY.ordinal, shadowOf(context).peekNextStartedService().getIntExtra("command", -1))
        // The battery reply makes the dashboard ask for the steps, which run next.
        assertEquals(Command.GET_STEPS.ordinal, host.runStarted().getIntExtra("command", -1))
        val battery = main.findViewById(R.id.dashboard_battery_lvl) as BatteryLevelView
        // targetLevel is private, so it is read by reflection.
        assertEquals(72, ReflectionHelpers.getField<Int>(battery, "targetLevel"))

        val steps = main.findViewById(R.id.dashboard_tv_steps) as TextView
        waitUntil { steps.text == "5000" }
        assertEquals("10000", (main.findViewById(R.id.dashboard_tv_your_goals_value) as TextView).text)
        // Calories are formatted with two decimals inside text_kcal; 210 is the value expected for
        // 5000 steps.
        assertEquals(context.getString(R.string.text_kcal, String.format("%.2f", 210f)),
                (main.findViewById(R.id.dashboard_tv_calories) as TextView).text)
        assertFalse((main.findViewById(R.id.dashboard_tv_elapsed_time) as TextView).text.isEmpty())
        assertEquals(View.INVISIBLE, progress.visibility)
    }

    @Test
    fun bluetoothOffIsSwitchedOnBeforeTheBatteryIsAsked() {
        shadowOf(adapter).setEnabled(false)
        main.setup()
        // setup() enables the adapter itself and starts no service yet.
        assertEquals(true, adapter.isEnabled)
        assertNull(shadowOf(context).peekNextStartedService())

        // After two seconds of main-looper time the deferred GET_BATTERY start has been made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(Command.GET_BATTERY.ordinal, shadowOf(context).nextStartedService.getIntExtra("command", -1))
    }
}
