/*
 * Plays the melody stored for a notification setting on the band, after that setting's delay and
 * with its repeats, and plays nothing when the setting is off. startVibrate or
 * startAllCallsVibrate loads one settings row into the shared fields, then loads the melody that
 * row names. The inner handler reads those fields. If the setting is disabled, it stops the band.
 * Otherwise it schedules a one-shot timer task that sends the built sequence through the
 * VibrationController. Loading must come before the handler starts.
 */
package com.solrelix.mibandcontrol.android.service

import android.content.Context
import android.util.Log
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.player.MelodyCommands
import com.solrelix.mibandsdk.bluetooth.MiBandGattCallback
import com.solrelix.mibandsdk.vibration.VibrationController
import com.solrelix.mibandsdk.listener.DataResultListener
import com.solrelix.mibandsdk.model.ActionBytes.MiBandAction
import com.solrelix.mibandsdk.model.Vibration
import java.util.Timer
import java.util.TimerTask

/**
 * This class is using for repeating the chosen notification vibrations
 */
class NotificationVibrator(
    private val context: Context,
    private val bluetoothCommunicator: MiBandGattCallback
) {

    /**
     * Shared by the timer task, the failure replay and stopVibrate, so all of them act on the same
     * band connection.
     */
    private val vibrationController = VibrationController(context, bluetoothCommunicator)
    private val vibrationHandler: NotificationVibrationHandler
    /**
     * Set only by loadVibrations; the handler reads it on start and on every replay.
     */
    private lateinit var vibrations: ArrayList<Vibration>
    private var repeatCounter = 0
    private var delayTime = 0
    /**
     * Copied from the row's IS_ENABLED flag; start checks it and schedules nothing while it is
     * false.
     */
    private var enabled = false
    private var repeatEnabled = false

    init {
        vibrationHandler = NotificationVibrationHandler()
    }

    /**
     * The settings and the melody are queried on the calling thread before the task is scheduled;
     * typeIndex must be a valid NotificationType ordinal.
     */
    fun startVibrate(id: Int, typeIndex: Int) {
        dispatchVibration(id, typeIndex)
        vibrationHandler.start()
    }

    fun startAllCallsVibrate() {
        loadAllCallsSettings()
        vibrationHandler.start()
    }

    fun stopVibrate() {
        vibrationHandler.stop()
    }

    private fun dispatchVibration(id: Int, typeIndex: Int) {
        when (NotificationType.values()[typeIndex]) {
            NotificationType.CALL -> loadCallSettings(id)
            NotificationType.APPLICATION -> loadApplicationSettings(id)
        }
    }

    private inner class NotificationVibrationHandler : DataResultListener {

        private var vibrationList: ArrayList<Vibration>
        private var repeatTask: TimerTask? = null
        private val timer: Timer = Timer()

        init {
            vibrationList = ArrayList()
        }

        /**
         * A disabled setting takes the stop path instead, which cancels any task still pending and
         * halts what the band is playing.
         */
        fun start() {
            timer.purge()
            if (!enabled) {
                stop()
            } else {
                vibrationList = buildVibrationList()
                repeatTask = NotificationRepeatTask()
                // The delay is held in seconds; a call row holding 5 waits 5000 ms, and an
                // application row waits 0.
                timer.schedule(repeatTask!!, delayTime * 1000L)
            }
        }

        fun stop() {
            if (repeatTask != null) {
                repeatTask!!.cancel()
            }
            vibrationController.stopVibrations(null)
        }

        /**
         * Pauses here are LONG. For example, repeatCounter 1 with melody [A] gives A pause A; a
         * counter of 0 or repeating off returns the loaded list unchanged.
         */
        private fun buildVibrationList(): ArrayList<Vibration> {
            if (repeatCounter == 0 || !repeatEnabled) {
                return vibrations
            }
            val list = ArrayList<Vibration>()
            for (i in 0..repeatCounter) {
                list.addAll(vibrations)
                if (i != repeatCounter) {
                    list.add(
                        Vibration(Vibration.SegmentType.PAUSE, Vibration.VibrationDuration.LONG)
                    )
                }
            }
            return list
        }

        /**
         * Fires once on the timer thread after the delay, sends the sequence, then cancels itself.
         */
        private inner class NotificationRepeatTask : TimerTask() {

            override fun run() {
                restartVibrations()
                cancel()
            }

        }

        private fun restartVibrations() {
            // The melody is checked rather than the built list, because an empty melody with
            // repeats on would still give a list of pauses.
            if (vibrations.isNotEmpty()) {
                vibrationController.startVibrations(vibrationList, null)
            }
        }

        override fun onSuccess(action: MiBandAction) {

        }

        /**
         * A failed VIBRATION_WITH_LED sends the full built sequence again from its start.
         */
        override fun onFailure(action: MiBandAction) {
            if (action == MiBandAction.VIBRATION_WITH_LED) {
                Log.d("NotificationPlay", "Vibration event failure. Repeat vibration")
                restartVibrations()
            }
        }

    }

    private fun loadApplicationSettings(id: Int) {
        // Matches the row whose _ID equals the Int id; for example, id 12 selects _ID equal to 12.
        val selection = MiBandContract.AppNotificationsTable._ID + " = " + id
        val cursor = context.contentResolver.query(
            MiBandContract.AppNotificationsTable.CONTENT_URI,
            null,
            selection,
            null,
            null
        )
        cursor?.let {
            // When no row matches, every field keeps the value the previous load set.
            if (!cursor.moveToFirst()) {
                cursor.close()
                return
            }
            val isEnabled = cursor.getInt(cursor.getColumnIndex(MiBandContract.AppNotificationsTable.IS_ENABLED))
            val isRepeatEnabled = cursor.getInt(cursor.getColumnIndex(MiBandContract.AppNotificationsTable.IS_REPEAT_ENABLED))
            val melodyId = cursor.getInt(cursor.getColumnIndex(MiBandContract.AppNotificationsTable.MELODY_ID))
            // Application rows carry no delay, so they play at once.
            delayTime = 0
            repeatCounter = cursor.getInt(cursor.getColumnIndex(MiBandContract.AppNotificationsTable.REPEAT_COUNTER))
            cursor.close()
            // Only a stored 1 turns a flag on; any other integer leaves it off.
            enabled = isEnabled == 1
            repeatEnabled = isRepeatEnabled == 1
            loadVibrations(melodyId)
        }
    }

    private fun loadCallSettings(id: Int) {
        val selection = MiBandContract.CallNotificationsTable._ID + " = " + id
        val cursor = context.contentResolver.query(
            MiBandContract.CallNotificationsTable.CONTENT_URI,
            null,
            selection,
            null,
            null
        )
        cursor?.let {
            if (!cursor.moveToFirst()) {
                cursor.close()
                return
            }
            val isEnabled =
                cursor.getInt(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.IS_ENABLED))
            val isRepeatEnabled =
                cursor.getInt(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.IS_REPEAT_ENABLED))
            val melodyId =
                cursor.getInt(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.MELODY_ID))
            repeatCounter =
                cursor.getInt(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.REPEAT_COUNTER))
            // Call rows keep their own delay in seconds.
            delayTime =
                cursor.getInt(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.CONTACT_DELAY_TIME))
            cursor.close()
            enabled = isEnabled == 1
            repeatEnabled = isRepeatEnabled == 1
            loadVibrations(melodyId)
        }
    }

    private fun loadAllCallsSettings() {
        // No selection, so only the first row of the all-calls table is used.
        val cursor = context.contentResolver.query(
            MiBandContract.AllCallsNotificationsTable.CONTENT_URI,
            null,
            null,
            null,
            null
        )
        cursor?.let {
            if (!cursor.moveToFirst()) {
                cursor.close()
                return
            }
            val isEnabled =
                cursor.getInt(cursor.getColumnIndex(MiBandContract.AllCallsNotificationsTable.IS_ENABLED))
            val isRepeatEnabled =
                cursor.getInt(cursor.getColumnIndex(MiBandContract.AllCallsNotificationsTable.IS_REPEAT_ENABLED))
            val melodyId =
                cursor.getInt(cursor.getColumnIndex(MiBandContract.AllCallsNotificationsTable.MELODY_ID))
            repeatCounter =
                cursor.getInt(cursor.getColumnIndex(MiBandContract.AllCallsNotificationsTable.REPEAT_COUNTER))
            delayTime =
                cursor.getInt(cursor.getColumnIndex(MiBandContract.AllCallsNotificationsTable.ALL_CALLS_DELAY_TIME))
            cursor.close()
            enabled = isEnabled == 1
            repeatEnabled = isRepeatEnabled == 1
            loadVibrations(melodyId)
        }
    }

    private fun loadVibrations(melodyId: Int) {
        // The matched row's MELODY text is decoded and replaces the previous melody.
        val selection = MiBandContract.MelodyTable._ID + " = " + melodyId
        val cursor = context.contentResolver.query(
            MiBandContract.MelodyTable.CONTENT_URI,
            null,
            selection,
            null,
            null
        )
        cursor?.let {
            // A melody id with no row leaves an empty melody, and nothing plays.
            if (!cursor.moveToFirst()) {
                cursor.close()
                vibrations = ArrayList()
                return
            }
            val vibrationsString =
                cursor.getString(cursor.getColumnIndex(MiBandContract.MelodyTable.MELODY))
            cursor.close()
            vibrations = MelodyCommands.MelodySender.decodeMelodyString(vibrationsString)
        }
    }

}
