/*
 * Shows a dialog listing repeat counts 0 to 5 and hands the chosen count back to a registered
 * callback. The starting choice comes from the "selectedRepeatValue" argument. Tapping a row only
 * records the value through onRepeatClick; Accept delivers it and closes the dialog, while Cancel
 * closes without reporting.
 */
package com.solrelix.mibandcontrol.android.ui.notifications

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button

import com.solrelix.mibandcontrol.android.R

class RepeatCounterDialogFragment : DialogFragment(), RepeatCounterAdapter.OnRepeatClickListener {

    private lateinit var repeatAdapter: RepeatCounterAdapter

    private var repeatSelectedCallback: OnRepeatSelectedListener? = null
    private var selectedRepeatValue = 1

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val repeatValues = arrayOf(0, 1, 2, 3, 4, 5)
        // Bundle.getInt returns 0 when the key is absent, so a missing argument preselects no
        // repeats and replaces the default of 1.
        selectedRepeatValue = arguments.getInt("selectedRepeatValue")

        repeatAdapter = RepeatCounterAdapter(activity, this)
        repeatAdapter.swapData(repeatValues, selectedRepeatValue)

        val view = buildContentView()

        val builder = AlertDialog.Builder(activity)
        builder.setView(view)

        return builder.create()
    }

    /**
     * Must be set before Accept is pressed; with no callback Accept only dismisses.
     */
    fun setRepeatSelectedCallback(onRepeatSelectedCallback: OnRepeatSelectedListener) {
        this.repeatSelectedCallback = onRepeatSelectedCallback
    }

    private fun buildContentView(): View {
        val view = activity.layoutInflater.inflate(R.layout.dialog_select_repeat_counter, null)

        val btnAccept = view.findViewById(R.id.select_repeat_btn_accept) as Button
        val btnCancel = view.findViewById(R.id.select_repeat_btn_cancel) as Button
        val rvRepeatCounter = view.findViewById(R.id.select_repeat_rv) as RecyclerView


        rvRepeatCounter.itemAnimator = DefaultItemAnimator()
        rvRepeatCounter.layoutManager = LinearLayoutManager(activity)
        rvRepeatCounter.adapter = repeatAdapter

        // Sends the last row tapped, or the argument value if no row was tapped.
        btnAccept.setOnClickListener {
            repeatSelectedCallback?.onRepeatSelected(selectedRepeatValue)
            dismiss()
        }

        btnCancel.setOnClickListener {
            dismiss()
        }

        return view
    }

    override fun onRepeatClick(repeat: Int) {
        this.selectedRepeatValue = repeat
    }

    interface OnRepeatSelectedListener {
        fun onRepeatSelected(repeat: Int)
    }
}
