/*
 * Asks the user whether the chosen band just vibrated. Yes reports back to the host activity
 * through OnDeviceCheckCallback. No erases the stored device MAC address and closes the dialog, so
 * another device can be picked.
 */
package com.solrelix.mibandcontrol.android.ui.search

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs

class DeviceCheckDialog : DialogFragment() {

    private var callback: OnDeviceCheckCallback? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // This cast throws when the host activity does not implement OnDeviceCheckCallback.
        callback = activity as OnDeviceCheckCallback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(activity,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        alertDialogBuilder.setMessage(getString(R.string.text_is_your_device_vibrate))
        alertDialogBuilder.setNegativeButton(getString(R.string.text_no)) { dialog, which ->
            clearMacAndDismiss()

        }
        alertDialogBuilder.setPositiveButton(getString(R.string.text_yes)) { dialog, which ->
            callback?.deviceChecked()
        }

        return alertDialogBuilder.create()

    }

    private fun clearMacAndDismiss() {
        // Undoes the save made when the device was tapped, so a band the user rejected is not kept
        // in preferences.
        SharedPrefs.clearPreferences(activity, R.string.key_device_mac_address)
        this.dismiss()
    }

    interface OnDeviceCheckCallback {
        fun deviceChecked()
    }
}
