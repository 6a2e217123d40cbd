/*
 * Lists step-goal values as rows with a radio button and checks the row whose value equals the
 * stored selection. swapData sets both the values and the selection. Tapping a row stores its
 * value as selected, tells the listener, and redraws every row so the radio buttons follow the new
 * value. Selection is by value, not position, so equal values in the array would all show as
 * checked.
 */
package com.solrelix.mibandcontrol.android.ui.settings

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R

class GoalsAdapter(private val context: Context, private val onGoalClickListener: GoalsAdapter.OnGoalClickListener) : RecyclerView.Adapter<GoalsAdapter.GoalViewHolder>() {
    private var goals = intArrayOf()
    /**
     * Holds a goal value, not an index; while it is 0, no row is checked unless the array contains
     * 0.
     */
    private var selectedGoal: Int = 0

     fun swapData(goals: IntArray, selectedGoal: Int) {
        this.goals = goals
        this.selectedGoal = selectedGoal
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return goals.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): GoalViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.list_item_goals, viewGroup, false)
        return GoalViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: GoalViewHolder, position: Int) {
        if (goals.size > 0) {
            viewHolder.mainView.setOnClickListener { selectGoal(goals[position]) }
            // Joins the number and the localized steps string with one space, so 8000 gives "8000
            // " followed by that string.
            viewHolder.tvValue.text = "" + goals[position] + " " + context.getString(R.string.text_steps)
            viewHolder.rbSelected.isChecked = goals[position] == selectedGoal
        }
    }

    /**
     * Reached only from a row tap; the full redraw is what unchecks the previously checked row.
     */
    private fun selectGoal(goal: Int) {
        this.selectedGoal = goal
        onGoalClickListener.onGoalClick(goal)
        notifyDataSetChanged()
    }

    class GoalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var mainView: View
        lateinit var rbSelected: RadioButton
        lateinit var tvValue: TextView

        init {
            mainView = itemView
            rbSelected = itemView.findViewById<RadioButton>(R.id.select_goal_item_rb)
            tvValue = itemView.findViewById<TextView>(R.id.select_goal_item_tv_value)
        }
    }

    interface OnGoalClickListener {
        fun onGoalClick(goal: Int)
    }
}
