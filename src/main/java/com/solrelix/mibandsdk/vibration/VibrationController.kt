/*
 * Plays a sequence of vibration and pause segments on the band by writing vibrate and stop
 * commands to the vibration characteristic, one at a time. startVibrations appends a closing
 * pause, stops any earlier run and hands the list to a new VibrationExecutor. The executor waits
 * on its own Timer, writes a command, and moves to the next segment only when onWriteSuccess
 * reports that write. Every write passes the controller's current executor field as both
 * listeners, so that field decides which run hears the callbacks.
 */
package com.solrelix.mibandsdk.vibration

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import com.solrelix.mibandsdk.bluetooth.MiBandGattCallback
import com.solrelix.mibandsdk.listener.DataResultListener
import com.solrelix.mibandsdk.listener.WriteListener
import com.solrelix.mibandsdk.callback.VibrateListener
import com.solrelix.mibandsdk.model.ActionBytes
import com.solrelix.mibandsdk.model.ActionBytes.MiBandAction
import com.solrelix.mibandsdk.model.CharacteristicUuids
import com.solrelix.mibandsdk.model.CharacteristicUuids.Characteristic
import com.solrelix.mibandsdk.model.ServiceUuids.MiBandService
import com.solrelix.mibandsdk.model.Vibration
import com.solrelix.mibandsdk.model.Vibration.SegmentType
import com.solrelix.mibandsdk.model.Vibration.VibrationDuration
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class VibrationController(
        private val context: Context,
        private val bluetoothCommunicator: MiBandGattCallback) {

    private val tag = "VibrationController"

    /**
     * The run currently playing, or null. sendStopCommand and sendVibrateCommand read it at call
     * time to pick their listeners.
     */
    private var executor: VibrationExecutor? = null

    fun startVibration(vibration: Vibration, callback: VibrateListener?){
        startVibrations(arrayListOf(vibration), callback)
    }

    fun startVibrations(vibrations: ArrayList<Vibration>, callback: VibrateListener?){
        // A copy takes the trailing pause, so the caller's list stays as it was.
        val vibrations = ArrayList(vibrations)
        // An empty list throws IndexOutOfBoundsException in buildTrailingPause before anything is
        // stopped or written.
        vibrations.add(buildTrailingPause(vibrations))
        // If a run is active, the old executor writes a stop and cancelCurrent then writes a
        // second one with null listeners. With no active run only the second stop is written.
        cancelCurrent()
        executor = VibrationExecutor(vibrations, callback)
        executor?.execute()
    }

    fun stopVibrations(listener: VibrateListener?){
        cancelCurrent()
    }

    /**
     * The pause copies the last segment's duration, because each step waits for the previous
     * segment's length. The final segment therefore gets its full time before the closing stop
     * write.
     */
    private fun buildTrailingPause(list: ArrayList<Vibration>) =
            Vibration(
                    type = Vibration.SegmentType.PAUSE,
                    duration = list[list.size - 1].duration
            )

    private fun sendStopCommand(){
        bluetoothCommunicator.writeCharacteristic(
                MiBandService.VIBRATION_SERVICE,
                Characteristic.VIBRATION,
                ActionBytes().getMiBandActionBytesProtocol(MiBandAction.STOP_VIBRATION),
                MiBandAction.STOP_VIBRATION,
                dataListener = executor,
                writeListener = executor)
    }

    private fun sendVibrateCommand(){
        bluetoothCommunicator.writeCharacteristic(
                MiBandService.VIBRATION_SERVICE,
                Characteristic.VIBRATION,
                ActionBytes().getMiBandActionBytesProtocol(MiBandAction.VIBRATION_WITH_LED),
                MiBandAction.VIBRATION_WITH_LED,
                dataListener = executor,
                writeListener = executor)
    }

    private fun cancelCurrent(){
        if (executor != null) {
            executor?.cancel()
            executor = null
        }
        // Runs even with no active executor, so stopVibrations and startVibrations always write a
        // stop.
        sendStopCommand()
    }

    /**
     * Inner, so its tasks call the controller's send methods, which pass the controller's executor
     * field as the listeners.
     */
    private inner class VibrationExecutor(
            private val vibrations: ArrayList<Vibration>,
            private val callback: VibrateListener?): DataResultListener, WriteListener {

        private val tag: String = "VibrationExecutor"

        /**
         * Only a successful write to this characteristic advances the sequence.
         */
        private val vibrationCharacteristicUUID: UUID

        private val vibrateBytes: ByteArray
        private val stopBytes: ByteArray

        private val timer: Timer
        /**
         * Advanced only by onWriteSuccess, one step per acknowledged write.
         */
        private var stepIndex: Int = 0

        /**
         * This timestamp and lastCallbackTime only feed the debug logs.
         */
        private var lastStepStartTime: Long = 0
        private var lastCallbackTime: Long = 0
        /**
         * Once true, it blocks scheduleStep, stops onWriteSuccess from advancing and stops
         * onWriteFailure from reporting.
         */
        private var cancelled: Boolean = false

        init{
            this.vibrationCharacteristicUUID = CharacteristicUuids().getMiBandAccessUUID(Characteristic.VIBRATION)
            this.vibrateBytes = ActionBytes().getMiBandActionBytesProtocol(MiBandAction.VIBRATION_WITHOUT_LED)
            this.stopBytes = ActionBytes().getMiBandActionBytesProtocol(MiBandAction.STOP_VIBRATION)
            // A default java.util.Timer runs on its own non-daemon thread, which ends only when
            // timer.cancel() is called.
            this.timer = Timer()
        }

        fun execute(){
            stepIndex = 0
            this.scheduleStep(stepIndex)
        }

        fun cancel(){
            cancelled = true
            // Ends the timer's thread and drops any step still scheduled on it.
            timer.cancel()
            // At this point the executor field still points to this run, so the stop write's
            // callbacks come back here and are ignored because cancelled is set.
            this@VibrationController.sendStopCommand()
        }

        private fun scheduleStep(index: Int){
            // The else branch runs once every segment, including the trailing pause, has been
            // written, or when cancelled is set.
            if(vibrations.size != index && !cancelled) {
                val vibration = vibrations[index]
                // Example for [VIBRATION SHORT, PAUSE LONG], which becomes [VIBRATION SHORT, PAUSE
                // LONG, PAUSE LONG]. The vibrate is sent after 160 ms, the first stop 160 ms
                // later, and the last stop 600 ms after that. Then index 3 equals the size, so
                // success is reported.
                val duration = getPreviousDuration(index)

                lastStepStartTime = System.currentTimeMillis()
                // Removes cancelled tasks from the timer's queue.
                timer.purge()

                when(vibration.type) {
                    SegmentType.VIBRATION -> {
                        Log.d("Debug","Delay in vibration: ${VibrationDuration.getDurationInMillis(duration)}")
                        timer.schedule(VibrateTask(), VibrationDuration.getDurationInMillis(duration))
                    }
                    SegmentType.PAUSE -> {
                        Log.d("Debug","Delay in pause: ${VibrationDuration.getDurationInMillis(duration)}")
                        timer.schedule(StopTask(), VibrationDuration.getDurationInMillis(duration))
                    }
                }

                Log.d("Debug","Delay between commands: ${System.currentTimeMillis() - lastStepStartTime}")

            } else {
                // Reports success, then cancel() ends the timer and writes one more stop.
                callback?.onVibrateActionSuccess()
                timer.purge()
                cancel()
            }
        }

        // The delay before a step is the duration of the step before it
        private fun getPreviousDuration(index: Int):VibrationDuration{
            // Step 0 has no previous segment, so it waits for its own duration before the first
            // command.
            return if (index != 0) vibrations[index - 1].duration else vibrations[0].duration
        }

        override fun onSuccess(action: MiBandAction) {
            if(action == MiBandAction.VIBRATION_WITH_LED || action == MiBandAction.STOP_VIBRATION) {
                Log.d(tag, "Characteristic can write to miband. Wait for another callback")
                // Records the time only; the sequence advances in onWriteSuccess, not here.
                lastCallbackTime = System.currentTimeMillis()
            }
        }

        override fun onFailure(action: MiBandAction) {
            if(action == MiBandAction.VIBRATION_WITH_LED || action == MiBandAction.STOP_VIBRATION) {
                Log.d(tag, "Characteristic can't write to miband. Wait for another callback")
                // Reports the failure but neither cancels nor advances the run, so it waits for a
                // later write callback.
                callback?.onVibrateActionFailure()
            }
        }

        override fun onWriteSuccess(characteristic: BluetoothGattCharacteristic?) {
            // A null characteristic or any other UUID is ignored. Writes made after cancellation
            // do not advance the run.
            if (characteristic != null && vibrationCharacteristicUUID == characteristic.uuid && !cancelled) {
                Log.d("Debug","Delay between callbacks: ${System.currentTimeMillis() - lastCallbackTime}")
                stepIndex ++
                scheduleStep(stepIndex)
            }
        }

        override fun onWriteFailure(characteristic: BluetoothGattCharacteristic?) {
            Log.d(tag, "Characteristic write failure. Something went wrong. Check your code!")
            // Unlike onWriteSuccess, this does not check which characteristic failed.
            if (!cancelled) {
                callback?.onVibrateActionFailure()
            }
        }

        private inner class VibrateTask: TimerTask(){

            override fun run() {
                sendVibrateCommand()
                // Resolves to TimerTask.cancel, because the task's own member shadows
                // VibrationExecutor.cancel. It only retires this task and leaves the run going.
                cancel()
            }
        }

        private inner class StopTask: TimerTask(){

            override fun run() {
                sendStopCommand()
                // This is also TimerTask.cancel, not the executor's cancel, so the run continues
                // after the stop is written.
                cancel()
            }
        }
    }
}
