/*
 * Robolectric tests of the band SDK controllers, all working over one MiBandGattCallback connected
 * to a StandInBand in @Before. Heard implements every listener interface and logs each callback as
 * a string, so results can be compared in call order. The tests cover the read controllers
 * (battery, steps, device info) and their parsing, LED writes, and vibration patterns with their
 * stop writes. They also check the failure paths: missing characteristics, failed reads and
 * writes, and a dropped connection.
 */
package com.solrelix.mibandsdk

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.solrelix.mibandcontrol.android.waitUntil
import com.solrelix.mibandsdk.bluetooth.MiBandGattCallback
import com.solrelix.mibandsdk.callback.DeviceInfoListener
import com.solrelix.mibandsdk.callback.InfoListener
import com.solrelix.mibandsdk.callback.IntInfoListener
import com.solrelix.mibandsdk.callback.ValueInfoListener
import com.solrelix.mibandsdk.callback.VibrateListener
import com.solrelix.mibandsdk.listener.ConnectionListener
import com.solrelix.mibandsdk.listener.DataResultListener
import com.solrelix.mibandsdk.model.ActionBytes.MiBandAction
import com.solrelix.mibandsdk.model.BatteryInfo
import com.solrelix.mibandsdk.model.CharacteristicUuids.Characteristic
import com.solrelix.mibandsdk.model.FirmwareVersion
import com.solrelix.mibandsdk.model.ServiceUuids.MiBandService
import com.solrelix.mibandsdk.model.Vibration
import com.solrelix.mibandsdk.model.Vibration.SegmentType
import com.solrelix.mibandsdk.model.Vibration.VibrationDuration
import com.solrelix.mibandsdk.vibration.BatteryController
import com.solrelix.mibandsdk.vibration.DeviceInfoController
import com.solrelix.mibandsdk.vibration.LedController
import com.solrelix.mibandsdk.vibration.StepsController
import com.solrelix.mibandsdk.vibration.VibrationController
import com.solrelix.stubs.StandInBand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BandSdkTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var band: StandInBand
    private val communicator = MiBandGattCallback()

    /** What a listener heard: "ok <value>" or "failed". */
    private class Heard : DeviceInfoListener, IntInfoListener, ValueInfoListener, InfoListener, VibrateListener {
        val events = mutableListOf<String>()
        override fun onGetInfoSuccess(info: BatteryInfo) { events += "ok ${info.level}" }
        override fun onGetInfoSuccess(value: Int) { events += "ok $value" }
        override fun onGetInfoSuccess() { events += "ok" }
        override fun onGetInfoFailure() { events += "failed" }
        override fun onVibrateActionSuccess() { events += "ok" }
        override fun onVibrateActionFailure() { events += "failed" }
    }

    @Before
    fun connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        band = StandInBand()
        band.putInRange()
        var discovered = false
        // Every test starts only after discovery has succeeded on this connection.
        communicator.connectToDeviceWithMac(context, band.mac, onDiscovered { discovered = true })
        waitUntil { discovered }
    }

    /**
     * Runs then only on discovery success and ignores every other connection event.
     */
    private fun onDiscovered(then: () -> Unit) = object : ConnectionListener {
        override fun onConnected() {}
        override fun onDiscoveredSuccess() = then()
        override fun onDiscoveredFailure() {}
        override fun onDisconnected() {}
    }

    @Test
    fun aConnectionClosedBeforeDiscoveryIsDropped() {
        // A separate callback, so the shared connection used by the other tests stays untouched.
        val other = MiBandGattCallback()
        var discovered = false
        other.connectToDeviceWithMac(context, band.mac, onDiscovered { discovered = true })
        // The connection request is made; the band has not answered yet.
        shadowOf(Looper.getMainLooper()).runOneTask()
        other.disconnectFromDevice()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(discovered)
        assertFalse(band.isConnected)
    }

    @Test
    fun readsBatteryStepsAndDeviceInfoFromTheBand() {
        band.battery = byteArrayOf(87, 0, 0)
        // Little-endian 0xE8, 0x03, 0, 0 is 0x03E8, which is 1000 steps.
        band.steps = byteArrayOf(0xE8.toByte(), 0x03, 0, 0)
        // The last two bytes, 0 and 1, map to VERSION_1_0.
        band.deviceInfo = byteArrayOf(7, 7, 7, 0, 1)
        val heard = Heard()

        // The three reads are issued back to back with no wait, and the results are already
        // logged, in call order, when asserted.
        BatteryController(communicator).getBatteryInfo(heard)
        StepsController(communicator).getSteps(heard)
        DeviceInfoController(communicator).getDeviceInfo(heard)

        assertEquals(listOf("ok 87", "ok 1000", "ok ${FirmwareVersion.VERSION_1_0.ordinal}"), heard.events)
    }

    @Test
    fun writesTheLedColourAndPlaysAndStopsAPattern() {
        val heard = Heard()
        // The colour bytes must reach CONTROLS unchanged, in a single write.
        LedController(communicator).setMiBandLed(heard, byteArrayOf(14, 6, 5, 0, 1))
        waitUntil { heard.events.isNotEmpty() }
        assertEquals(listOf("ok"), heard.events)
        assertEquals(listOf(listOf<Byte>(14, 6, 5, 0, 1)), band.written(StandInBand.CONTROLS).map { it.toList() })

        val controller = VibrationController(context, communicator)
        // The pattern is vibrate short, pause short, vibrate medium.
        controller.startVibrations(arrayListOf(
                Vibration(SegmentType.VIBRATION, VibrationDuration.SHORT),
                Vibration(SegmentType.PAUSE, VibrationDuration.SHORT),
                Vibration(SegmentType.VIBRATION, VibrationDuration.MEDIUM)), heard)
        // The two events are the LED's "ok" and the pattern's result.
        waitUntil { heard.events.size == 2 }
        // A stop first, then each segment (vibrate 1, pause 0) with the trailing pause, then the
        // stop that ends the pattern.
        waitUntil { band.written(StandInBand.ALERT_LEVEL).size == 6 }
        assertEquals(listOf(0, 1, 0, 1, 0, 0), band.written(StandInBand.ALERT_LEVEL).map { it.single().toInt() })
        assertEquals("ok", heard.events[1])

        // Clearing the log lets only the writes caused by stopVibrations be counted.
        band.clearWritten()
        controller.stopVibrations(null)
        // The running executor's stop and the controller's own.
        waitUntil { band.written(StandInBand.ALERT_LEVEL).size == 2 }
        assertEquals(listOf(0, 0), band.written(StandInBand.ALERT_LEVEL).map { it.single().toInt() })
    }

    @Test
    fun firmwareIsTakenFromTheLastTwoBytes() {
        val reader = DeviceInfoController(communicator)
        val heard = Heard()
        // Only the last two bytes count; the leading 9, 9 is ignored. Traced: 0,1 gives 1_0; 3,1
        // gives 2_0; 2,1 gives 1_1; 0,2 gives 1_1.
        for (ending in listOf(byteArrayOf(0, 1), byteArrayOf(3, 1), byteArrayOf(2, 1), byteArrayOf(0, 2))) {
            band.deviceInfo = byteArrayOf(9, 9) + ending
            reader.getDeviceInfo(heard)
        }
        assertEquals(listOf(FirmwareVersion.VERSION_1_0, FirmwareVersion.VERSION_2_0, FirmwareVersion.VERSION_1_1,
                FirmwareVersion.VERSION_1_1).map { "ok ${it.ordinal}" }, heard.events)
    }

    @Test
    fun stepsAreFourBytesLittleEndianAndOtherLengthsFail() {
        val reader = StepsController(communicator)
        val heard = Heard()
        // 0x39, 0x30, 0x01, 0 read little-endian is 0x013039, which is 77881. Three or five bytes
        // must fail.
        for (bytes in listOf(byteArrayOf(0x39, 0x30, 0x01, 0), byteArrayOf(1, 2, 3), byteArrayOf(1, 2, 3, 4, 5))) {
            band.steps = bytes
            reader.getSteps(heard)
        }
        assertEquals(listOf("ok 77881", "failed", "failed"), heard.events)
    }

    @Test
    fun batteryLevelIsTheFirstByteAndNoBytesParseToNull() {
        // The first byte is read unsigned, so 200 stays 200 and not -56; the trailing byte is
        // ignored.
        assertEquals(200, BatteryInfo().fromBytes(byteArrayOf(200.toByte(), 1))!!.level)
        assertNull(BatteryInfo().fromBytes(byteArrayOf()))

        // An empty battery value reaches the listener as a failure.
        band.battery = byteArrayOf()
        val heard = Heard()
        BatteryController(communicator).getBatteryInfo(heard)
        assertEquals(listOf("failed"), heard.events)
    }

    @Test
    fun aCharacteristicTheBandLacksReportsFailure() {
        band.lack(StandInBand.BATTERY)
        band.lack(StandInBand.CONTROLS)
        val heard = Heard()
        BatteryController(communicator).getBatteryInfo(heard)
        assertEquals(listOf("failed"), heard.events)

        var writeFailed = false
        // Writing straight to a missing characteristic reports failure through the
        // DataResultListener and writes nothing.
        communicator.writeCharacteristic(MiBandService.MILI_SERVICE, Characteristic.CONTROLS, byteArrayOf(1),
                MiBandAction.LED, object : DataResultListener {
            override fun onSuccess(action: MiBandAction) {}
            override fun onFailure(action: MiBandAction) { writeFailed = true }
        }, null)
        waitUntil { writeFailed }
        assertEquals(emptyList<ByteArray>(), band.written(StandInBand.CONTROLS))
    }

    @Test
    fun aStoppedPatternSendsNoStepThatWasStillScheduled() {
        val controller = VibrationController(context, communicator)
        // A long vibration is stopped at once. The three writes are all 0: the pattern's opening
        // stop and the two stops from stopVibrations.
        controller.startVibration(Vibration(SegmentType.VIBRATION, VibrationDuration.LONG), null)
        controller.stopVibrations(null)
        // The 800 ms sleep lets any timer left from the pattern fire. No write of 1 may follow.
        Thread.sleep(800)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0, 0, 0), band.written(StandInBand.ALERT_LEVEL).map { it.single().toInt() })
    }

    @Test
    fun errorAnswersReportFailureAndADroppedBandFailsEveryRead() {
        band.battery = byteArrayOf(50)
        band.steps = byteArrayOf(1, 0, 0, 0)
        band.deviceInfo = byteArrayOf(0, 1)
        val heard = Heard()
        // Each failNextRead covers only the read right after it, so it is armed again before every
        // controller call.
        band.failNextRead()
        BatteryController(communicator).getBatteryInfo(heard)
        band.failNextRead()
        StepsController(communicator).getSteps(heard)
        band.failNextRead()
        DeviceInfoController(communicator).getDeviceInfo(heard)
        band.failNextWrite()
        LedController(communicator).setMiBandLed(heard, byteArrayOf(1, 2, 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failed", "failed", "failed", "failed"), heard.events)
        assertEquals(emptyList<ByteArray>(), band.written(StandInBand.CONTROLS))

        // A pattern whose vibrate write fails tells its listener.
        val vibrating = Heard()
        val controller = VibrationController(context, communicator)
        controller.startVibration(Vibration(SegmentType.VIBRATION, VibrationDuration.SHORT), vibrating)
        shadowOf(Looper.getMainLooper()).idle()
        // Armed only after the start has been idled, so the failure lands on a later write of the
        // pattern.
        band.failNextWrite()
        waitUntil { vibrating.events.isNotEmpty() }
        assertEquals(listOf("failed"), vibrating.events)
        // Stops the pattern so that none of its steps runs on past this point.
        controller.stopVibrations(null)

        // Once the band has dropped, even a plain battery read must fail.
        band.dropConnection()
        waitUntil { !band.isConnected }
        BatteryController(communicator).getBatteryInfo(heard)
        assertEquals("failed", heard.events.last())
    }
}
