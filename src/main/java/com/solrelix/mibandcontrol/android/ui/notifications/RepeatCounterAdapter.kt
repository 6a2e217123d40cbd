/*
 * Shows a list of repeat counts, each row with a radio button, and reports the count the user
 * taps. The owner supplies the values and the current choice through swapData. A tap stores the
 * value, redraws every row so the matching radio is checked, then calls the listener.
 */
package com.solrelix.mibandcontrol.android.ui.notifications

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import com.solrelix.mibandcontrol.android.R

class RepeatCounterAdapter(private val context: Context, private val onRepeatClickListener: OnRepeatClickListener) : RecyclerView.Adapter<RepeatCounterAdapter.RepeatViewHolder>() {

    private var selectedRepeat = 0
    private var repeatValues: Array<Int> = arrayOf()

    fun swapData(repeatValues: Array<Int>, selectedRepeat: Int) {
        this.repeatValues = repeatValues
        this.selectedRepeat = selectedRepeat
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return repeatValues.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RepeatViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.list_item_repeat_counter, viewGroup, false)
        return RepeatViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RepeatViewHolder, position: Int) {
        if (repeatValues.isNotEmpty()) {
            // A value of 0 is shown with the no-repeats text instead of the digit.
            if (repeatValues[position] == 0) {
                viewHolder.tvName.text = context.getString(R.string.text_no_repeats)
            } else {
                viewHolder.tvName.text = repeatValues[position].toString()
            }

            viewHolder.mainView.setOnClickListener {
                selectRepeat(repeatValues[position])
            }

            // Checking compares values, not positions, so every row whose value equals the
            // selection is checked; with selection 3, the row showing 3 is checked.
            viewHolder.rbSelected.isChecked = repeatValues[position] == selectedRepeat
        }
    }

    /**
     * Rows are redrawn before the listener is called, so the radios already show the new choice
     * when it runs.
     */
    private fun selectRepeat(repeat: Int) {
        selectedRepeat = repeat
        notifyDataSetChanged()
        onRepeatClickListener.onRepeatClick(repeat)
    }

    class RepeatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mainView = itemView
        val tvName: TextView = itemView.findViewById(R.id.select_repeat_item_tv_name) as TextView
        val rbSelected: RadioButton = itemView.findViewById(R.id.select_repeat_item_rb) as RadioButton
    }

    interface OnRepeatClickListener {
        fun onRepeatClick(repeat: Int)
    }
}
