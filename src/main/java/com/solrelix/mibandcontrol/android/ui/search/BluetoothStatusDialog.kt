/*
 * Shows a light-themed prompt asking the user to turn Bluetooth on. Its one button forwards the
 * click to the host activity through OnBluetoothDialogListener.
 */
package com.solrelix.mibandcontrol.android.ui.search

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.solrelix.mibandcontrol.android.R

class BluetoothStatusDialog : DialogFragment() {

    private var listener: OnBluetoothDialogListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        // The host activity must implement OnBluetoothDialogListener, otherwise this cast throws
        // when the dialog is attached.
        listener = activity as OnBluetoothDialogListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(activity,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        alertDialogBuilder.setMessage(getString(R.string.msg_dialog_turn_on_bluetooth))
        alertDialogBuilder.setPositiveButton(getString(R.string.text_turn_on)) { dialog, which ->
            listener?.onTurnOnClick()
        }

        return alertDialogBuilder.create()
    }

    override fun onStart() {
        super.onStart()

        // This is applied to the dialog once it exists, so back or an outside touch does not close
        // it; only the button or removal by the host does.
        dialog.setCancelable(false)
    }

    interface OnBluetoothDialogListener {
        fun onTurnOnClick()
    }
}
