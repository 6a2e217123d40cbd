/*
 * A dialog that lets the user pick a delay from the steps_delay integer array, starting from the
 * value passed in the "selectedDelay" argument. Each tap in the adapter reaches onDelayClick,
 * which only updates the pending selection. The callback given to setDelaySelectedCallback
 * receives that value only when Accept is pressed, and Cancel closes the dialog without reporting
 * anything.
 */
package com.solrelix.mibandcontrol.android.ui.calls

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.widget.Button
import com.solrelix.mibandcontrol.android.R

class SelectDelayDialogFragment:DialogFragment(), DelayAdapter.OnDelayClickListener {

    private var selectedDelay = 0
    /**
     * Stays null until setDelaySelectedCallback is called; while null, Accept only dismisses the
     * dialog.
     */
    private var delaySelectedCallback: OnDelaySelectedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Reads the starting selection from the fragment arguments; a missing key gives 0, which
        // checks no row unless the array contains 0.
        selectedDelay = arguments.getInt("selectedDelay")
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(R.layout.dialog_select_delay, null)
        val btnAccept = contentView.findViewById(R.id.select_delay_btn_accept) as Button
        val btnCancel = contentView.findViewById(R.id.select_delay_btn_cancel) as Button
        val rvDelays = contentView.findViewById(R.id.select_delay_rv) as RecyclerView
        val delayAdapter = DelayAdapter(activity, this)
        val delayValues = activity.resources.getIntArray(R.array.steps_delay)
        delayAdapter.swapData(delayValues, selectedDelay)

        rvDelays.layoutManager = LinearLayoutManager(activity)
        rvDelays.itemAnimator = DefaultItemAnimator()
        rvDelays.adapter = delayAdapter

        btnAccept.setOnClickListener {
            // Reports the last tapped value, or the initial argument if no row was tapped.
            delaySelectedCallback?.onDelaySelected(selectedDelay)
            dialog.dismiss()
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(contentView)
        return builder.create()
    }

    fun setDelaySelectedCallback(onDelaySelectedCallback: OnDelaySelectedListener) {
        delaySelectedCallback = onDelaySelectedCallback
    }

    /**
     * Keeps the pending value in step with the row the adapter shows as checked.
     */
    override fun onDelayClick(delay: Int) {
        selectedDelay = delay
    }

    interface OnDelaySelectedListener {
        fun onDelaySelected(delay: Int)
    }

}
