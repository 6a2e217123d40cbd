/*
 * Shows melodies from a database cursor as radio-button rows and keeps at most one melody id
 * checked. swapData supplies the cursor and the preselected id. Each bind reads _ID and NAME at
 * the row's position and checks the radio when that id matches the selection. Tapping a row makes
 * it the selection, redraws every row, tells the listener, then plays a preview of that melody.
 */
package com.solrelix.mibandcontrol.android.ui.notifications

import android.content.Context
import android.database.Cursor
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.player.MelodyCommands

class MelodiesAdapter(
        private val context: Context,
        private val onMelodyClickListener: OnMelodyClickListener) : RecyclerView.Adapter<MelodiesAdapter.MelodyViewHolder>() {

    private var cursor: Cursor? = null
    /**
     * Stays null until swapData runs, so no radio is checked before the first load.
     */
    private var selectedMelodyId: Int? = null

    /**
     * Replaces the cursor and the selection together, then rebinds every visible row.
     */
    fun swapData(cursor: Cursor, selectedMelodyId: Int) {
        this.cursor = cursor
        this.selectedMelodyId = selectedMelodyId
        notifyDataSetChanged()
    }

    /**
     * Zero while no cursor is set, so the list stays empty until swapData.
     */
    override fun getItemCount() = this.cursor?.count ?: 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MelodiesAdapter.MelodyViewHolder {
        val view = (this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.list_item_melodies, viewGroup, false)
        return MelodiesAdapter.MelodyViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: MelodiesAdapter.MelodyViewHolder, position: Int) {
        if (cursor == null || cursor?.count == 0) return

        cursor?.moveToPosition(position)

        val melodyId = cursor!!.getInt(cursor!!.getColumnIndex(MiBandContract.MelodyTable._ID))
        val name = cursor!!.getString(cursor!!.getColumnIndex(MiBandContract.MelodyTable.NAME))

        // The listener captures this row's melodyId at bind time, and rebinding a recycled row
        // replaces it.
        viewHolder.mainView.setOnClickListener { selectMelody(melodyId) }
        viewHolder.tvName.text = name
        // A null selection never equals an Int, so every row is unchecked in that case.
        viewHolder.rbSelected.isChecked = selectedMelodyId == melodyId
    }

    /**
     * A full refresh is needed because the previously checked row may be anywhere in the list. The
     * listener is told before the preview plays.
     */
    private fun selectMelody(melodyId: Int) {
        this.selectedMelodyId = melodyId
        notifyDataSetChanged()
        this.onMelodyClickListener.onMelodyClick(melodyId)
        MelodyCommands.playPreviewMelody(this.context, melodyId)
    }

    /**
     * Looks up the row's views once per inflated layout so binds only assign values.
     */
    class MelodyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var mainView: View
        lateinit var rbSelected: RadioButton
        lateinit var tvName: TextView

        init {
            mainView = itemView
            rbSelected = itemView.findViewById<View>(R.id.select_melody_item_rb) as RadioButton
            tvName = itemView.findViewById<View>(R.id.select_melody_item_tv_name) as TextView
        }

    }

    interface OnMelodyClickListener {

        fun onMelodyClick(melodyId: Int)

    }
}
