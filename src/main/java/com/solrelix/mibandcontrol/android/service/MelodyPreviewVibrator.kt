/*
 * Plays a stored vibration melody on the band for one notification setting, after that setting's
 * delay and repeated as many times as it asks. A public start call first loads one settings row
 * into the shared fields repeatCounter, delayTime, enabled and repeatEnabled. The settings row is
 * a call row, an application row or the all-calls row. The load then reads the melody that row
 * points to into vibrations. The inner handler builds the full sequence from those fields and
 * schedules a one-shot timer task that sends it through the VibrationController. The load must run
 * before the handler starts, since the handler only reads what the load left in the fields.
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
 * This class is used for repeating the chosen notification vibrations
 */
class MelodyPreviewVibrator(
    private val context: Context,
    private val bluetoothCommunicator: MiBandGattCallback
) {

    /**
     * Sends start and stop commands to the band over the GATT callback passed in; the timer task,
     * the failure replay and stopVibrate all use this one instance.
     */
    private val vibrationController = VibrationController(context, bluetoothCommunicator)
    private val vibrationHandler: MelodyVibrationHandler
    /**
     * Decoded melody steps; assigned only in loadVibrations, so a load must reach that method
     * before the handler reads this field.
     */
    private lateinit var vibrations: ArrayList<Vibration>
    /**
     * Extra plays after the first when repeating is on; 0 means the melody plays once.
     */
    private var repeatCounter = 0
    /**
     * Seconds to wait before the first play, taken from the call or all-calls row and set to 0 for
     * application rows.
     */
    private var delayTime = 0
    private var enabled = false
    private var repeatEnabled = false

    init {
        vibrationHandler = MelodyVibrationHandler()
    }

    /**
     * typeIndex is an ordinal of NotificationType; an index outside its values throws before
     * anything is loaded or scheduled.
     */
    fun startVibrate(id: Int, typeIndex: Int) {
        dispatchVibration(id, typeIndex)
        vibrationHandler.start()
    }

    /**
     * Needs no id, because the settings come from the first row of the all-calls table.
     */
    fun startAllCallsVibrate() {
        loadAllCallsSettings()
        vibrationHandler.start()
    }

    /**
     * Cancels a task still waiting out its delay, then tells the band to stop what it is playing.
     */
    fun stopVibrate() {
        vibrationHandler.stop()
    }

    private fun dispatchVibration(id: Int, typeIndex: Int) {
        when (NotificationType.values()[typeIndex]) {
            NotificationType.CALL -> loadCallSettings(id)
            NotificationType.APPLICATION -> loadApplicationSettings(id)
        }
    }

    /**
     * Turns the loaded settings into one vibration sequence and plays it once after the delay; it
     * implements DataResultListener so that a failed vibration command can be replayed.
     */
    private inner class MelodyVibrationHandler : DataResultListener {

        private var vibrationList: ArrayList<Vibration>
        private var repeatTask: TimerTask? = null
        /**
         * One Timer, and so one background thread, lives as long as the handler; each start adds
         * one task to it.
         */
        private val timer: Timer = Timer()

        init {
            vibrationList = ArrayList()
        }

        fun start() {
            // Drops cancelled tasks from the timer's queue, so repeated start and stop calls do
            // not leave them behind.
            timer.purge()
            // Rebuilt on each start from the fields as they stand at this call.
            vibrationList = buildVibrationList()
            repeatTask = MelodyRepeatTask()
            // delayTime is in seconds; for example 3 becomes 3000 ms, and 0 for application
            // settings.
            timer.schedule(repeatTask!!, delayTime * 1000L)
        }

        fun stop() {
            if (repeatTask != null) {
                repeatTask?.cancel()
            }
            vibrationController.stopVibrations(null)
        }

        /**
         * With repeating on and repeatCounter 2, melody [A, B] becomes A B pause A B pause A B:
         * repeatCounter + 1 copies joined by repeatCounter MEDIUM pauses. With the counter at 0 or
         * repeating off, the loaded list itself is returned, not a copy.
         */
        private fun buildVibrationList(): ArrayList<Vibration> {
            if (repeatCounter == 0 || !repeatEnabled) {
                return vibrations
            }
            val list = ArrayList<Vibration>()
            for (i in 0..repeatCounter) {
                list.addAll(vibrations)
                // No pause follows the last copy, so the sequence ends on the melody.
                if (i != repeatCounter) {
                    list.add(
                        Vibration(Vibration.SegmentType.PAUSE, Vibration.VibrationDuration.MEDIUM)
                    )
                }
            }
            return list
        }

        /**
         * Runs on the timer's thread once the delay ends, plays the sequence and cancels itself so
         * it runs no more.
         */
        private inner class MelodyRepeatTask : TimerTask() {

            override fun run() {
                restartVibrations()
                cancel()
            }

        }

        private fun restartVibrations() {
            // An empty melody with repeats on would build a list of pauses only; checking the
            // melody itself keeps that list from being sent.
            if (vibrations.isNotEmpty()) {
                vibrationController.startVibrations(vibrationList, null)
            }
        }

        override fun onSuccess(action: MiBandAction) {

        }

        /**
         * Only a failed VIBRATION_WITH_LED action replays, and it sends the whole built sequence
         * again from the start, not just the part that failed.
         */
        override fun onFailure(action: MiBandAction) {
            if (action == MiBandAction.VIBRATION_WITH_LED) {
                Log.d("NotificationMelodyPreview", "Vibration event failure. Repeat vibration")
                restartVibrations()
            }
        }

    }

    private fun loadApplicationSettings(id: Int) {
        // The Int id goes straight into the clause; for example, id 7 selects the row whose _ID
        // column equals 7.
        val selection = MiBandContract.AppNotificationsTable._ID + " = " + id
        val cursor = context.contentResolver.query(
            MiBandContract.AppNotificationsTable.CONTENT_URI,
            null,
            selection,
            null,
            null
        )
        cursor?.let {
            // A missing row closes the cursor and returns without touching any field, so the
            // values and melody from the previous load remain.
            if (!cursor.moveToFirst()) {
                cursor.close()
                return
            }
            val isEnabled = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.AppNotificationsTable.IS_ENABLED
                )
            )
            val isRepeatEnabled = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.AppNotificationsTable.IS_REPEAT_ENABLED
                )
            )
            val melodyId = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.AppNotificationsTable.MELODY_ID
                )
            )
            // Every value the method needs from the row is read before the cursor is closed below.
            repeatCounter = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.AppNotificationsTable.REPEAT_COUNTER
                )
            )
            cursor.close()
            // Application rows carry no delay, so they play at once.
            delayTime = 0
            // Stored flags are integers; only 1 counts as on, and any other value counts as off.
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
            val isEnabled = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.CallNotificationsTable.IS_ENABLED
                )
            )
            val isRepeatEnabled = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.CallNotificationsTable.IS_REPEAT_ENABLED
                )
            )
            val melodyId = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.CallNotificationsTable.MELODY_ID
                )
            )
            repeatCounter = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.CallNotificationsTable.REPEAT_COUNTER
                )
            )
            // Call rows carry their own delay in seconds, which start uses to hold back the first
            // play.
            delayTime = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.CallNotificationsTable.CONTACT_DELAY_TIME
                )
            )
            cursor.close()
            enabled = isEnabled == 1
            repeatEnabled = isRepeatEnabled == 1
            loadVibrations(melodyId)
        }
    }

    private fun loadAllCallsSettings() {
        // No selection, so the query returns every all-calls row and only the first one is read.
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
            val isEnabled = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.AllCallsNotificationsTable.IS_ENABLED
                )
            )
            val isRepeatEnabled = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.AllCallsNotificationsTable.IS_REPEAT_ENABLED
                )
            )
            val melodyId = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.AllCallsNotificationsTable.MELODY_ID
                )
            )
            repeatCounter = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.AllCallsNotificationsTable.REPEAT_COUNTER
                )
            )
            delayTime = cursor.getInt(
                cursor.getColumnIndex(
                    MiBandContract.AllCallsNotificationsTable.ALL_CALLS_DELAY_TIME
                )
            )
            cursor.close()
            enabled = isEnabled == 1
            repeatEnabled = isRepeatEnabled == 1
            loadVibrations(melodyId)
        }
    }

    private fun loadVibrations(melodyId: Int) {
        // Reads only the MELODY text of the matching row; the decoded list replaces whatever
        // melody was loaded before.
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
            val vibrationsString = cursor.getString(
                cursor.getColumnIndex(
                    MiBandContract.MelodyTable.MELODY
                )
            )
            cursor.close()
            vibrations = MelodyCommands.MelodySender.decodeMelodyString(vibrationsString)
        }
    }

}
