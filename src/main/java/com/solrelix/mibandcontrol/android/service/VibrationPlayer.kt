/*
 * Plays a stored melody on the band once and straight away, with no delay, repeat or retry.
 * vibrate looks up the melody row by id, decodes it and sends it through the VibrationController.
 */
package com.solrelix.mibandcontrol.android.service

import android.content.Context
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.player.MelodyCommands
import com.solrelix.mibandsdk.bluetooth.MiBandGattCallback
import com.solrelix.mibandsdk.vibration.VibrationController
import com.solrelix.mibandsdk.model.Vibration

/**
 * This class is using for playing the chosen melody on the MiBAnd
 */
class VibrationPlayer(
    private val context: Context,
    private val bluetoothCommunicator: MiBandGattCallback
) {

    private val vibrationController = VibrationController(context, bluetoothCommunicator)
    private lateinit var vibrations: ArrayList<Vibration>

    fun vibrate(melodyId: Int) {
        // -1 marks that no melody is chosen, and the method returns before any query.
        if (melodyId == -1) {
            return
        }
        loadVibrations(melodyId)
        // An empty melody, such as one whose id has no row, sends no command.
        if (vibrations.isNotEmpty()) {
            vibrationController.startVibrations(vibrations, null)
        }
    }

    private fun loadVibrations(melodyId: Int) {
        // Selects the row whose _ID equals melodyId and decodes its MELODY column into the list.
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
            val vibrationsString = cursor.getString(cursor.getColumnIndex(MiBandContract.MelodyTable.MELODY))
            cursor.close()
            vibrations = MelodyCommands.MelodySender.decodeMelodyString(vibrationsString)
        }
    }

}
