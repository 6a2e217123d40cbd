/*
 * Turns start intents into commands for a Mi Band over one shared GATT connection, keeping only
 * the most recent command as pending. Each start connects to the saved band or repeats service
 * discovery, and the command runs only when discovery succeeds. A vibrate command may first write
 * an LED colour, then plays a vibration sub-command through the vibrator objects. Battery and step
 * reads are posted to the event bus, and the device type is saved to shared preferences. A failed
 * read or LED write is retried every 2000 ms on the main-thread handler until it succeeds or the
 * handler is cleared.
 */
package com.solrelix.mibandcontrol.android.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.solrelix.mibandcontrol.android.EventBusProvider
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.event.BatteryStatus
import com.solrelix.mibandcontrol.android.event.StepsInfo
import com.solrelix.mibandsdk.bluetooth.MiBandGattCallback
import com.solrelix.mibandsdk.callback.DeviceInfoListener
import com.solrelix.mibandsdk.callback.IntInfoListener
import com.solrelix.mibandsdk.callback.InfoListener
import com.solrelix.mibandsdk.callback.ValueInfoListener
import com.solrelix.mibandsdk.listener.ConnectionListener
import com.solrelix.mibandsdk.model.BatteryInfo
import com.solrelix.mibandsdk.vibration.BatteryController
import com.solrelix.mibandsdk.vibration.DeviceInfoController
import com.solrelix.mibandsdk.vibration.LedController
import com.solrelix.mibandsdk.vibration.StepsController
import com.solrelix.mibandsdk.vibration.VibrationController

class MiBandCommandService : Service() {

    /**
     * Callers send the ordinal as the "command" int extra, so the order here is part of the intent
     * format; a missing extra decodes to 0, NO_COMMAND.
     */
    enum class Command {
        NO_COMMAND, VIBRATE, GET_BATTERY, GET_STEPS, NOTIFY_STEPS, GET_DEVICE_INFO
    }

    /**
     * Decoded from the "vibrationSubCommandId" extra by ordinal, so reordering changes what
     * callers' ids mean.
     */
    enum class VibrationSubCommand {
        MELODY_PREVIEW, NOTIFICATION_MELODY_PREVIEW, NOTIFICATION_MELODY_PLAY,
        ALL_CALLS_NOTIFICATION_MELODY_PLAY, ALL_CALLS_NOTIFICATION_MELODY_PREVIEW,
        STOP_NOTIFICATION_MELODY
    }

    /**
     * Only connectionListener changes the state, and DISCOVERED is the only state in which a
     * command is dispatched.
     */
    enum class ConnectionState {
        CONNECTED, DISCONNECTED, DISCOVERED, UNDISCOVERED
    }

    /**
     * Keeps the whole intent so that extras such as colour, melody and notification ids are read
     * only when the command is dispatched.
     */
    class PendingCommand(val miBandCommand: Command, val commandIntent: Intent)

    /**
     * On success, runs the vibrate sub-command of whatever pendingCommand holds at that moment,
     * which may be a newer command than the one that set the LED. On failure, it rewrites the
     * stored colorByteArray after 2000 ms, reusing this same callback.
     */
    class LedCallback(private val service: MiBandCommandService) : InfoListener {
        override fun onGetInfoSuccess() {
            service.pendingCommand?.commandIntent?.let(service::processVibrateCommand)
        }
        override fun onGetInfoFailure() {
            service.mainHandler?.postDelayed(LedRetryTask(this), 2000)
        }
        class LedRetryTask(private val callback: LedCallback) : Runnable {
            override fun run() {
                callback.service.ledController?.setMiBandLed(callback, callback.service.colorByteArray)
            }
        }
    }

    /**
     * A null battery level is posted as 0. A failed read is repeated every 2000 ms with the same
     * callback.
     */
    class BatteryCallback(private val service: MiBandCommandService) : DeviceInfoListener {
        override fun onGetInfoSuccess(battery: BatteryInfo) {
            EventBusProvider.eventBus.post(BatteryStatus(battery.level ?: 0))
        }
        override fun onGetInfoFailure() {
            service.mainHandler?.postDelayed(BatteryRetryTask(this), 2000)
        }
        class BatteryRetryTask(private val callback: BatteryCallback) : Runnable {
            override fun run() {
                callback.service.batteryReader?.getBatteryInfo(callback)
            }
        }
    }

    /**
     * The value read is stored as the device type in shared preferences rather than posted as an
     * event; failures retry after 2000 ms.
     */
    class DeviceInfoCallback(private val service: MiBandCommandService) : IntInfoListener {
        override fun onGetInfoSuccess(data: Int) {
            SharedPrefs.setIntProperty(service, R.string.key_device_type, data)
        }
        override fun onGetInfoFailure() {
            service.mainHandler?.postDelayed(DeviceInfoRetryTask(this), 2000)
        }
        class DeviceInfoRetryTask(private val callback: DeviceInfoCallback) : Runnable {
            override fun run() {
                callback.service.deviceInfoReader?.getDeviceInfo(callback)
            }
        }
    }

    /**
     * The step count is posted as a StepsInfo event; failures retry after 2000 ms.
     */
    class StepsCallback(private val service: MiBandCommandService) : ValueInfoListener {
        override fun onGetInfoSuccess(data: Int) {
            EventBusProvider.eventBus.post(StepsInfo(data))
        }
        override fun onGetInfoFailure() {
            service.mainHandler?.postDelayed(StepsRetryTask(this), 2000)
        }
        class StepsRetryTask(private val callback: StepsCallback) : Runnable {
            override fun run() {
                callback.service.stepsReader?.getSteps(callback)
            }
        }
    }

    private var melodyVibrator: VibrationPlayer? = null
    private var previewVibrator: MelodyPreviewVibrator? = null
    private var notificationVibrator: NotificationVibrator? = null
    /**
     * These are public because the nested retry tasks call them through the service.
     */
    var batteryReader: BatteryController? = null
    var stepsReader: StepsController? = null
    var deviceInfoReader: DeviceInfoController? = null
    var ledController: LedController? = null

    private var vibrationController: VibrationController? = null
    private lateinit var bluetoothCommunicator: MiBandGattCallback

    private var connectionState = ConnectionState.DISCONNECTED
    /**
     * Each start intent overwrites this. The listener does not clear it after dispatch, so any
     * later discovery success runs the same command again.
     */
    var pendingCommand: PendingCommand? = null

    /**
     * Bound to the main looper, so retry tasks run on the main thread.
     */
    var mainHandler: Handler? = null

    /**
     * Set only when a VIBRATE intent carries a colour; LedRetryTask reads it for every retry.
     */
    private lateinit var colorByteArray: ByteArray

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * All controllers and vibrators share the one GATT callback object, so they all talk to the
     * same connection.
     */
    override fun onCreate() {
        super.onCreate()

        bluetoothCommunicator = MiBandGattCallback()
        melodyVibrator = VibrationPlayer(applicationContext, bluetoothCommunicator)
        previewVibrator = MelodyPreviewVibrator(applicationContext, bluetoothCommunicator)
        notificationVibrator = NotificationVibrator(applicationContext, bluetoothCommunicator)
        batteryReader = BatteryController(bluetoothCommunicator)
        stepsReader = StepsController(bluetoothCommunicator)
        vibrationController = VibrationController(this, bluetoothCommunicator)
        deviceInfoReader = DeviceInfoController(bluetoothCommunicator)
        ledController = LedController(bluetoothCommunicator)

        mainHandler = Handler(Looper.getMainLooper())

        if (bluetoothCommunicator.bluetoothDevice == null) {
            connectToSavedDevice()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        intent?.let {
            // The extra must be a valid Command ordinal. Any earlier command that has not yet been
            // dispatched is replaced.
            val command = Command.values()[it.getIntExtra("command", 0)]
            pendingCommand = PendingCommand(command, it)
            // Every path ends in a new service discovery, which is what triggers dispatch. An
            // already CONNECTED link is torn down and rebuilt, while DISCOVERED and UNDISCOVERED
            // only rediscover services.
            when (connectionState) {
                ConnectionState.DISCONNECTED -> connectToSavedDevice()
                ConnectionState.CONNECTED -> {
                    bluetoothCommunicator.disconnectFromDevice()
                    connectToSavedDevice()
                }
                ConnectionState.DISCOVERED -> bluetoothCommunicator.discoverDeviceService()
                ConnectionState.UNDISCOVERED -> bluetoothCommunicator.discoverDeviceService()
            }

        }

        // After a restart, the service gets a null intent, which the let above skips, so only the
        // reconnect in onCreate runs.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending retries are dropped, and later failures post none.
        mainHandler?.removeCallbacksAndMessages(null)
        mainHandler = null

        bluetoothCommunicator.disconnectFromDevice()
    }

    private fun connectToSavedDevice() {

        // The address is passed on as stored, including null when no band has been saved.
        val deviceMacAddress = SharedPrefs.getStringProperty(applicationContext, R.string.key_device_mac_address)

        bluetoothCommunicator.connectToDeviceWithMac(applicationContext, deviceMacAddress, connectionListener)
    }

    /**
     * Callbacks only record the state; dispatch happens only on discovery success.
     */
    private val connectionListener = object: ConnectionListener {

        override fun onConnected() {
            connectionState = ConnectionState.CONNECTED
        }

        override fun onDisconnected() {
            connectionState = ConnectionState.DISCONNECTED
        }

        override fun onDiscoveredSuccess() {
            connectionState = ConnectionState.DISCOVERED

            dispatchPendingCommand(pendingCommand)
        }

        override fun onDiscoveredFailure() {
            connectionState = ConnectionState.UNDISCOVERED
        }

    }

    /**
     * NO_COMMAND, NOTIFY_STEPS and a null command fall to the empty else, so they do nothing.
     * Nothing runs unless the state is DISCOVERED.
     */
    private fun dispatchPendingCommand(pendingCommand: PendingCommand?) {

        if (connectionState == ConnectionState.DISCOVERED) {
            when (pendingCommand?.miBandCommand) {
                Command.VIBRATE -> {
                    // A colour sent with the command is written to the band's LED first; the
                    // LED callback then plays the sub-command.
                    val color = pendingCommand.commandIntent.getByteArrayExtra("colorByteArray")
                    if (color != null) {
                        colorByteArray = color
                        ledController?.setMiBandLed(ledListener, color)
                    } else {
                        pendingCommand?.commandIntent?.let(::processVibrateCommand)
                    }
                }
                Command.GET_BATTERY -> requestBattery()
                Command.GET_STEPS -> requestSteps()
                Command.GET_DEVICE_INFO -> requestDeviceInfo()
                else -> {}
            }
        }
    }

    private fun processVibrateCommand(commandIntent: Intent) {
        // A missing sub-command id gives -1, and then nothing happens.
        val subCommandId = commandIntent.getIntExtra("vibrationSubCommandId", -1)

        if (subCommandId != -1) {
            // The id must be a valid VibrationSubCommand ordinal.
            val vibrateCommand = VibrationSubCommand.values()[subCommandId]

            when (vibrateCommand) {
                VibrationSubCommand.MELODY_PREVIEW -> {
                    // Unlike the notification branches, a missing melodyId is not checked and -1
                    // is passed to the player.
                    val melodyId = commandIntent.getIntExtra("melodyId", -1)

                    // Both vibrators are stopped before any new pattern starts, so only one
                    // pattern plays at a time.
                    notificationVibrator?.stopVibrate()
                    previewVibrator?.stopVibrate()

                    melodyVibrator?.vibrate(melodyId)
                }
                VibrationSubCommand.NOTIFICATION_MELODY_PREVIEW -> {
                    val notificationId = commandIntent.getIntExtra("notificationId", -1)
                    val notificationTypeOrdinal = commandIntent.getIntExtra("notificationType", -1)

                    // Both the notification id and the type ordinal must be present, or the
                    // preview is skipped without stopping anything.
                    if (notificationId != -1 && notificationTypeOrdinal != -1) {

                        notificationVibrator?.stopVibrate()
                        previewVibrator?.stopVibrate()

                        previewVibrator?.startVibrate(notificationId, notificationTypeOrdinal)

                    }

                }
                VibrationSubCommand.NOTIFICATION_MELODY_PLAY -> {
                    val notificationId = commandIntent.getIntExtra("notificationId", -1)
                    val notificationTypeOrdinal = commandIntent.getIntExtra("notificationType", -1)

                    // Same rule as the preview branch, but the pattern plays on the notification
                    // vibrator.
                    if (notificationId != -1 && notificationTypeOrdinal != -1) {

                        notificationVibrator?.stopVibrate()
                        previewVibrator?.stopVibrate()

                        notificationVibrator?.startVibrate(notificationId, notificationTypeOrdinal)

                    }
                }
                // Stops both the preview and the notification vibrators; the melody player started
                // by MELODY_PREVIEW is not stopped here.
                VibrationSubCommand.STOP_NOTIFICATION_MELODY -> {
                    notificationVibrator?.stopVibrate()
                    previewVibrator?.stopVibrate()
                }
                VibrationSubCommand.ALL_CALLS_NOTIFICATION_MELODY_PLAY -> {
                    notificationVibrator?.stopVibrate()
                    previewVibrator?.stopVibrate()
                    notificationVibrator?.startAllCallsVibrate()
                }
                VibrationSubCommand.ALL_CALLS_NOTIFICATION_MELODY_PREVIEW -> {
                    notificationVibrator?.stopVibrate()
                    previewVibrator?.stopVibrate()
                    previewVibrator?.startAllCallsVibrate()
                }
            }

        }
    }

    /**
     * Each request passes one listener instance, and its retry tasks reuse that same instance.
     */
    private fun requestDeviceInfo() {
        deviceInfoReader?.getDeviceInfo(deviceInfoListener)
    }

    private fun requestBattery() {
        batteryReader?.getBatteryInfo(batteryInfoListener)
    }

    private fun requestSteps() {
        stepsReader?.getSteps(stepsListener)
    }

    /**
     * These are created once per service instance, and each holds a reference back to the service
     * for its retries.
     */
    private val ledListener = LedCallback(this)
    private val deviceInfoListener = DeviceInfoCallback(this)
    private val batteryInfoListener = BatteryCallback(this)
    private val stepsListener = StepsCallback(this)
}
