/*
 * Tells the user that no band was found during the scan. Its single OK button only dismisses it,
 * and the host looks it up by tag so that only one copy is shown at a time.
 */
package com.solrelix.mibandcontrol.android.ui.search

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import com.solrelix.mibandcontrol.android.R

class MiBandNotFoundDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialogBuilder = AlertDialog.Builder(activity,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        alertDialogBuilder.setMessage(getString(R.string.msg_dialog_device_not_found))
        alertDialogBuilder.setPositiveButton(getString(R.string.text_ok)) { dialog, which ->
            dismiss()
        }

        return alertDialogBuilder.create()
    }
}
