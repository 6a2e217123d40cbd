/*
 * Builds a dialog from a custom layout with two buttons. One opens the notification listener
 * settings through AppUtils and then closes the dialog, and the other only closes it.
 */
package com.solrelix.mibandcontrol.android.ui

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.util.AppUtils

class NotificationListenerInfoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent because the AlertDialog builder takes the view and lays it out
        // itself.
        val root = inflater.inflate(R.layout.dialog_notification_liestener_info, null)

        // bind views
        val btnOn = root.findViewById(R.id.notification_info_btn_on) as Button
        val btnCancel = root.findViewById(R.id.notification_info_btn_cancel) as Button

        btnOn.setOnClickListener {
            AppUtils.openNotificationListenerSettings(activity)
            // dialog here is the one this fragment returned from onCreateDialog, so dismissing it
            // also closes the fragment.
            dialog.dismiss()
        }

        btnCancel.setOnClickListener { dialog.dismiss() }


        // build dialog
        val builder = AlertDialog.Builder(activity)
        builder.setView(root)

        return builder.create()
    }
}
