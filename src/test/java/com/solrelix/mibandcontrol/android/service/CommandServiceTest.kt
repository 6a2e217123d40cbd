/*
 * Runs MiBandCommandService against StandInBand through CommandHost. Read commands end as EventBus
 * events or as a saved preference. MelodyCommands start the service with sub-commands that turn a
 * melody row and its rule into single-byte writes to ALERT_LEVEL, 1 to vibrate and 0 to stop.
 * Events is registered on EventBusProvider.eventBus before each test and unregistered after it, so
 * it sees only that test's events.
 */
package com.solrelix.mibandcontrol.android.service

import android.content.Intent
import android.os.Looper
import com.solrelix.mibandcontrol.android.EventBusProvider
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.event.BatteryStatus
import com.solrelix.mibandcontrol.android.event.StepsInfo
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.player.MelodyCommands
import com.solrelix.mibandcontrol.android.service.MiBandCommandService.Command
import com.solrelix.mibandcontrol.android.CommandHost
import com.solrelix.mibandcontrol.android.insert
import com.solrelix.mibandcontrol.android.pairedBand
import com.solrelix.mibandcontrol.android.waitUntil
import com.solrelix.mibandsdk.model.FirmwareVersion
import com.solrelix.stubs.StandInBand
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommandServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var band: StandInBand
    private val host = CommandHost()

    /**
     * Records each event as a short string in arrival order, so a test can compare the whole list.
     */
    class Events {
        val seen = mutableListOf<String>()
        @Subscribe fun on(event: BatteryStatus) { seen += "battery ${event.batteryLevel}" }
        @Subscribe fun on(event: StepsInfo) { seen += "steps ${event.steps}" }
    }
    private val events = Events()

    @Before
    fun setUp() {
        band = pairedBand()
        EventBusProvider.eventBus.register(events)
    }

    @After
    fun tearDown() = EventBusProvider.eventBus.unregister(events)

    /**
     * The command travels as its enum ordinal under the "command" extra.
     */
    private fun command(command: Command) = Intent(context, MiBandCommandService::class.java).putExtra("command", command.ordinal)

    /** What the band was told from the first vibration on: 1 vibrate, 0 stop. */
    private fun played() = band.written(StandInBand.ALERT_LEVEL).map { it.single().toInt() }.dropWhile { it == 0 }

    private fun vibrations() = band.written(StandInBand.ALERT_LEVEL).count { it.single() == 1.toByte() }

    private fun melody(id: Int, text: String) = insert(MiBandContract.MelodyTable.CONTENT_URI,
            "_id" to id, "name" to "m$id", "melody" to text)

    /**
     * The package is app.<id>, and the rule's _id is the notificationId that the play commands
     * take.
     */
    private fun appRule(id: Int, melodyId: Int, enabled: Boolean, repeat: Boolean, counter: Int) =
            insert(MiBandContract.AppNotificationsTable.CONTENT_URI, "_id" to id, "type" to NotificationType.APPLICATION.ordinal,
                    "app_package_id" to "app.$id", "melody_id" to melodyId, "is_enabled" to enabled,
                    "is_repeat_enabled" to repeat, "repeat_counter" to counter)

    @Test
    fun everyCommandRunsAgainstTheBandAfterDiscovery() {
        band.battery = byteArrayOf(64)
        // Read little-endian, 0x10 + 0x27 × 256 = 16 + 9984 = 10000, the count the assertion
        // expects.
        band.steps = byteArrayOf(0x10, 0x27, 0, 0)
        band.deviceInfo = byteArrayOf(5, 5, 2, 1)

        // Each read is awaited before the next command is sent, which fixes the order of the
        // events.
        host.run(command(Command.GET_BATTERY))
        waitUntil { events.seen.isNotEmpty() }
        host.run(command(Command.GET_STEPS))
        waitUntil { events.seen.size == 2 }
        host.run(command(Command.GET_DEVICE_INFO))
        // Device info publishes no event here; its result shows in the saved device type, so that
        // preference is polled instead.
        waitUntil { SharedPrefs.getIntProperty(context, R.string.key_device_type) == FirmwareVersion.VERSION_1_1.ordinal }
        assertEquals(listOf("battery 64", "steps 10000"), events.seen)

        // The melody string is decoded into the segments that the band receives.
        melody(40, "0,0;1,0;0,1")
        // The three segments give five writes after any leading stops: vibrate, stop, vibrate,
        // stop, and a final stop.
        band.clearWritten()
        MelodyCommands.playPreviewMelody(context, 40)
        host.runStarted()
        waitUntil { played().size == 5 }
        assertEquals(listOf(1, 0, 1, 0, 0), played())
    }

    @Test
    fun allCallsPreviewSetsTheLedColourFirst() {
        melody(1, "0,0")
        insert(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, "_id" to -1, "melody_id" to 1, "repeat_counter" to 0,
                "delay_time" to 0, "is_enabled" to true, "is_repeat_enabled" to false, "color_id" to 1)

        // The colour bytes are written to CONTROLS unchanged, as the only write there.
        MelodyCommands.playAllCallsNotificationPreviewMelody(context, byteArrayOf(14, 1, 2, 3, 1))
        host.runStarted()
        waitUntil { vibrations() == 1 }
        assertEquals(listOf<Byte>(14, 1, 2, 3, 1), band.written(StandInBand.CONTROLS).single().toList())

        // Without a colour the sub-command plays at once.
        MelodyCommands.playAllCallsNotificationMelody(context)
        host.runStarted()
        waitUntil { vibrations() == 2 }
        // There is still one CONTROLS write, so playing without colour bytes sends none.
        assertEquals(1, band.written(StandInBand.CONTROLS).size)
    }

    @Test
    fun aBatteryReadThatCannotStartIsRetriedEveryTwoSeconds() {
        band.battery = byteArrayOf(33)
        // With the battery characteristic lacking, the read cannot start. idleFor moves the
        // looper's clock, so the retries follow looper time, not real time.
        band.lack(StandInBand.BATTERY)
        host.run(command(Command.GET_BATTERY))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(events.seen.isEmpty())

        band.lack(StandInBand.BATTERY, false)
        // The retry two seconds later finds the characteristic and publishes 33.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("battery 33"), events.seen)

        // A stopped service retries no more.
        band.lack(StandInBand.BATTERY)
        host.run(command(Command.GET_BATTERY))
        // Destroying the service while a retry is pending must cancel the retry. After four more
        // looper seconds the queue is empty, which nextScheduledTaskTime reports as Duration.ZERO.
        host.destroy()
        band.lack(StandInBand.BATTERY, false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun aMelodyThatNoLongerExistsPlaysNothing() {
        // Rule 10 points at melody 99, which is never inserted, so preview, rule preview and rule
        // play must all write no vibration.
        appRule(10, 99, enabled = true, repeat = false, counter = 0)
        MelodyCommands.playPreviewMelody(context, 99)
        host.runStarted()
        MelodyCommands.playNotificationPreviewMelody(context, 10, NotificationType.APPLICATION.ordinal)
        host.runStarted()
        MelodyCommands.playNotificationMelody(context, 10, NotificationType.APPLICATION.ordinal)
        host.runStarted()
        // Playing runs off the main thread, so real time passes before the count is checked.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, vibrations())
    }

    @Test
    fun aNotificationMelodyRepeatsCounterPlusOneTimesOnlyWhenRepeatIsOn() {
        melody(1, "0,0")
        // Rule 10 repeats counter + 1 = 3 times. Rule 11 has repeat off and rule 12 has a counter
        // of 0, so each of those plays once.
        appRule(10, 1, enabled = true, repeat = true, counter = 2)
        appRule(11, 1, enabled = true, repeat = false, counter = 2)
        appRule(12, 1, enabled = true, repeat = true, counter = 0)

        MelodyCommands.playNotificationMelody(context, 10, NotificationType.APPLICATION.ordinal)
        host.runStarted()
        waitUntil { played().size == 7 }
        // A LONG pause (a stop) lies between the plays; the trailing pause and the final stop end it.
        assertEquals(listOf(1, 0, 1, 0, 1, 0, 0), played())

        for (id in listOf(11, 12)) {
            // The pause lets the previous play finish writing before the log is cleared.
            Thread.sleep(300)
            band.clearWritten()
            MelodyCommands.playNotificationMelody(context, id, NotificationType.APPLICATION.ordinal)
            host.runStarted()
            // After four writes it waits another 400 ms, so a repeat would show up before the
            // vibrations are counted.
            waitUntil { band.written(StandInBand.ALERT_LEVEL).size >= 4 }
            Thread.sleep(400)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, vibrations())
        }
    }

    @Test
    fun aDisabledRuleStopsInsteadOfPlaying() {
        melody(1, "0,0")
        // A disabled rule still writes to ALERT_LEVEL, but only stops.
        appRule(10, 1, enabled = false, repeat = false, counter = 0)
        MelodyCommands.playNotificationMelody(context, 10, NotificationType.APPLICATION.ordinal)
        host.runStarted()
        waitUntil { band.written(StandInBand.ALERT_LEVEL).isNotEmpty() }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, vibrations())
    }

    @Test
    fun stopNotificationMelodyStopsAPlayingMelody() {
        // This melody is still playing when the stop arrives. Two seconds later there is still one
        // vibration, and the last write is 0.
        melody(1, "0,2;1,2;0,2;1,2;0,2")
        appRule(10, 1, enabled = true, repeat = false, counter = 0)
        MelodyCommands.playNotificationMelody(context, 10, NotificationType.APPLICATION.ordinal)
        host.runStarted()
        waitUntil { vibrations() == 1 }

        MelodyCommands.stopNotificationMelody(context)
        host.runStarted()
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, vibrations())
        assertEquals(0, band.written(StandInBand.ALERT_LEVEL).last().single().toInt())
    }

    @Test
    fun anIntentWithoutACommandDoesNothing() {
        band.battery = byteArrayOf(50)
        // Without a command extra the service still connects to the band, but it publishes nothing
        // and writes no alert.
        host.run(Intent(context, MiBandCommandService::class.java))
        waitUntil { band.isConnected }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(events.seen.isEmpty())
        assertTrue(band.written(StandInBand.ALERT_LEVEL).isEmpty())
    }
}
