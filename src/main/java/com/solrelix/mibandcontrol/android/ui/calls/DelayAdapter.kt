/*
 * Shows a list of integer delays as radio-button rows and checks every row whose value equals the
 * current selection. swapData replaces both the list and the selection. Tapping a row stores its
 * value, reports it to the listener and redraws all rows, so the check mark moves to the tapped
 * value.
 */
package com.solrelix.mibandcontrol.android.ui.calls

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R

class DelayAdapter(private val context: Context, private val listener: OnDelayClickListener):RecyclerView.Adapter<DelayAdapter.DelayViewHolder>(){
    interface OnDelayClickListener {
        fun onDelayClick(delay: Int)
    }

    /**
     * Starts empty, so getItemCount is 0 until swapData is called.
     */
    private var delays: IntArray = IntArray(0)
    /**
     * Matched against row values, not positions, so duplicate values in delays would all show as
     * checked.
     */
    private var selectedDelay = 0

    fun swapData(delays: IntArray, selectedDelay: Int) {
        this.delays = delays
        this.selectedDelay = selectedDelay
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = delays.size


    class DelayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mainView = itemView
        val rbSelected: RadioButton = itemView.findViewById(R.id.select_delay_item_rb) as RadioButton
        val tvValue: TextView = itemView.findViewById(R.id.select_delay_item_tv_value) as TextView
    }

    override fun onBindViewHolder(viewHolder: DelayViewHolder, position: Int) {
        if(delays.isNotEmpty()) {
            // The click handler captures the value at bind time, so each tap reports that row's
            // own number, for example 10 for a row showing 10.
            viewHolder.mainView.setOnClickListener{selectDelay(delays[position])}
            viewHolder.tvValue.text = delays[position].toString()
            viewHolder.rbSelected.isChecked = delays[position] == selectedDelay
        }
    }

    private fun selectDelay(delay: Int) {
        selectedDelay = delay
        listener.onDelayClick(delay)
        // A full refresh is needed because the previously checked row's position is not tracked;
        // rebinding every row unchecks it.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): DelayViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.list_item_delays, viewGroup, false)
        return DelayViewHolder(view)
    }

}
