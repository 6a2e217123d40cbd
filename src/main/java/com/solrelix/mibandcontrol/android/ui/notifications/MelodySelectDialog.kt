/*
 * Lets the user pick a melody in a dialog and hands the choice back through a callback.
 * onCreateDialog reads the starting id from the "selectedMelodyId" argument, builds the adapter
 * with this dialog as its click listener, and starts a CursorLoader over the melody table whose
 * results reach the adapter with the current selection. Row taps update selectedMelodyId through
 * onMelodyClick. Accept passes that id to the callback and dismisses; Cancel only dismisses. If no
 * callback was set, Accept just closes.
 */
package com.solrelix.mibandcontrol.android.ui.notifications

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract

class MelodySelectDialog : DialogFragment(), MelodiesAdapter.OnMelodyClickListener {

    /**
     * Null means Accept closes the dialog without reporting anything.
     */
    private var melodySelectedCallback: OnMelodySelectedListener? = null
    private lateinit var melodiesAdapter: MelodiesAdapter

    /**
     * Overwritten in onCreateDialog; Bundle.getInt gives 0 when the argument key is absent.
     */
    private var selectedMelodyId: Int = 1 // Default selection

    private val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            // Requests all columns and all rows of the melody table in the provider's default
            // order.
            return CursorLoader(activity, MiBandContract.MelodyTable.CONTENT_URI,
                    null, null, null, null)
        }

        override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
            // A null cursor is ignored and the list keeps what it showed.
            if (cursor != null) {
                // Passing the current field rather than the argument keeps the user's latest tap
                // when the loader delivers again.
                melodiesAdapter.swapData(cursor, selectedMelodyId)
            }
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The fragment must be created with an arguments bundle, since it is read here without a
        // null check.
        this.selectedMelodyId = arguments.getInt("selectedMelodyId")
        // The adapter must exist before initLoader, which can deliver an existing cursor straight
        // to onLoadFinished, and before createContentView attaches it to the list.
        this.melodiesAdapter = MelodiesAdapter(activity, this)
        // Registered on the activity's loader manager under id 3, which onDestroy removes again.
        activity.loaderManager.initLoader(3, null, loaderCallbacks)
        val contentView = createContentView()

        val builder = AlertDialog.Builder(activity)
        builder.setView(contentView)
        return builder.create()
    }

    // The loader lives on the activity, so it lets go of this dialog when it closes.
    override fun onDestroy() {
        super.onDestroy()
        activity.loaderManager.destroyLoader(3)
    }

    /**
     * Needs to be called before the user presses Accept, or the choice is not reported.
     */
    fun setMelodySelectedCallback(melodySelectedCallback: OnMelodySelectedListener) {
        this.melodySelectedCallback = melodySelectedCallback
    }

    private fun createContentView(): View {
        val contentView = activity.layoutInflater
                .inflate(R.layout.dialog_select_melody, null)

        val btnAccept = contentView.findViewById<View>(R.id.select_melody_btn_accept) as Button
        val btnCancel = contentView.findViewById<View>(R.id.select_melody_btn_cancel) as Button
        val rvMelodies = contentView.findViewById<View>(R.id.select_melody_rv) as RecyclerView

        // Standard
        rvMelodies.itemAnimator = DefaultItemAnimator()
        rvMelodies.layoutManager = LinearLayoutManager(activity)
        rvMelodies.adapter = this.melodiesAdapter

        btnAccept.setOnClickListener {
            // Reads the field at click time, so the last tapped row wins; with no tap it is the
            // argument value.
            melodySelectedCallback?.onMelodySelected(selectedMelodyId)
            dismiss()
        }
        btnCancel.setOnClickListener { dismiss() }

        return contentView
    }

    /**
     * Called by the adapter on each row tap, before the preview plays.
     */
    override fun onMelodyClick(melodyId: Int) {
        selectedMelodyId = melodyId
    }

    interface OnMelodySelectedListener {

        fun onMelodySelected(melodyId: Int)
    }

}
