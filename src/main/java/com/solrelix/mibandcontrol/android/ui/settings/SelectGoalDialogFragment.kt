/*
 * Shows a dialog listing the step goals from an integer array resource and reports the chosen one
 * when Accept is pressed. The starting selection comes from the "selectedGoal" argument. Row taps
 * arrive through GoalsAdapter and only change the fragment's pending value. Accept passes that
 * value to the outside listener and closes; Cancel closes without reporting. The listener must be
 * set with setGoalSelectedCallback before Accept, or the choice is not passed on.
 */
package com.solrelix.mibandcontrol.android.ui.settings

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

class SelectGoalDialogFragment : DialogFragment(), GoalsAdapter.OnGoalClickListener {
    private var selectedGoal = 0
    private var goalSelectedListener: OnGoalSelectedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Bundle.getInt returns 0 when the key is absent, and 0 checks no row unless the array
        // holds 0.
        selectedGoal = arguments.getInt("selectedGoal")
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent because the AlertDialog built below takes the view through
        // setView.
        val v = inflater.inflate(R.layout.dialog_select_goal, null)

        val btnAccept = v.findViewById<Button>(R.id.select_goal_btn_accept)
        val btnCancel = v.findViewById<Button>(R.id.select_goal_btn_cancel)
        val rvGoals = v.findViewById<RecyclerView>(R.id.select_goal_rv)

        val adapter = GoalsAdapter(activity, this)
        val goalValues = activity.resources.getIntArray(R.array.steps_goal)
        adapter.swapData(goalValues, selectedGoal)
        rvGoals.layoutManager = LinearLayoutManager(activity)
        rvGoals.itemAnimator = DefaultItemAnimator()
        rvGoals.adapter = adapter

        btnAccept.setOnClickListener {
            if (goalSelectedListener != null) {
                goalSelectedListener!!.onGoalSelected(selectedGoal)
            }
            dialog.dismiss()
        }

        btnCancel.setOnClickListener { dialog.dismiss() }

        val builder = AlertDialog.Builder(activity)
        builder.setView(v)
        return builder.create()
    }

    fun setGoalSelectedCallback(onGoalSelectedCallback: OnGoalSelectedListener) {
        this.goalSelectedListener = onGoalSelectedCallback
    }

    /**
     * Only records the tap; nothing leaves the dialog until Accept sends this value.
     */
    override fun onGoalClick(goal: Int) {
        selectedGoal = goal
    }

    interface OnGoalSelectedListener {
        fun onGoalSelected(goal: Int)
    }
}
