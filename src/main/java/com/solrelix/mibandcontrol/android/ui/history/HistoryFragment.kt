/*
 * Shows the notification history screen. A CursorLoader loads every history row, newest first, and
 * each result is handed to HistoryAdapter, with a placeholder text shown when there are no rows.
 * onCreateView finds the views. onActivityCreated then builds the adapter, sets up the
 * RecyclerView and starts the loader last, so the adapter already exists when a result arrives.
 * Row clicks come back through OnHistoryClickListener and open a details activity chosen by type
 * and id. A scroll tracker keeps a running sum of vertical scroll and passes it to an optional
 * listener.
 */
package com.solrelix.mibandcontrol.android.ui.history

import android.app.Fragment
import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.ui.apps.AppNotificationDetailsActivity
import com.solrelix.mibandcontrol.android.ui.calls.AllCallsDetailsActivity
import com.solrelix.mibandcontrol.android.ui.calls.CallNotificationDetailsActivity

/**
 * Main history screen
 *
 */

public class HistoryFragment : Fragment(), HistoryAdapter.OnHistoryClickListener {
    /**
     * Nullable because it is only set once onCreateView has inflated the layout.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Assigned in onActivityCreated before initLoader runs, because onLoadFinished calls swapData
     * on it.
     */
    private lateinit var historyAdapter: HistoryAdapter
    private lateinit var tvPlaceholder: TextView
    private var scrollRecyclerViewListener: ScrollRecyclerViewListener? = null
    /**
     * A single callbacks instance is handed to the LoaderManager.
     */
    private val loaderCallbacks = HistoryLoaderCallbacks()
    private val scrollTracker = ScrollTracker()

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // apply finds the child views on the inflated root before the root is returned.
        return inflater?.inflate(R.layout.fragment_history, container, false)?.apply {
            recyclerView = findViewById(R.id.history_rv) as RecyclerView
            tvPlaceholder = findViewById(R.id.history_tv_placeholder) as TextView
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        historyAdapter = HistoryAdapter(getActivity(), this)

        // Missing arguments or a missing key both give false, so the list's padding is removed
        // unless the caller passes true.
        val isPaddingEnabled = getArguments()?.getBoolean("isPaddingEnabled", false) ?: false

        recyclerView?.apply {
            setItemAnimator(DefaultItemAnimator())
            setLayoutManager(LinearLayoutManager(getActivity()))
            setAdapter(historyAdapter)
            addOnScrollListener(scrollTracker)

            if (!isPaddingEnabled) {
                setPadding(0, 0, 0, 0)
            }
        }

        // initLoader reuses an existing loader with id 0 if one is present and delivers its latest
        // cursor again, instead of querying anew.
        loaderManager.initLoader(0, null, loaderCallbacks)
    }

    public fun setOnScrollRecyclerViewListener(onScrollRecyclerViewListener: ScrollRecyclerViewListener) {
        this.scrollRecyclerViewListener = onScrollRecyclerViewListener
    }

    override fun onHistoryClick(notificationId: Int, notificationType: NotificationType) {
        when (notificationType) {
            NotificationType.APPLICATION -> {
                openAppDetails(notificationId)
            }

            NotificationType.CALL -> {
                openCallDetails(notificationId)
            }
        }
    }

    private fun openAppDetails(notificationId: Int) {
        val intent = Intent(getActivity(), AppNotificationDetailsActivity::class.java)

        intent.putExtra("isEdit", true)
        intent.putExtra("appNotificationId", notificationId)

        startActivity(intent)
    }

    private fun openCallDetails(notificationId: Int) {
        // -1 marks the all-contacts row, which has no single call notification to open, so no id
        // extra is sent.
        if (notificationId == -1) {
            startActivity(Intent(getActivity(), AllCallsDetailsActivity::class.java))
        } else {
            val intent = Intent(getActivity(), CallNotificationDetailsActivity::class.java)

            intent.putExtra("callNotificationId", notificationId)
            startActivity(intent)
        }
    }

    private inner class HistoryLoaderCallbacks : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
            // Descending time puts the newest entries at the top of the list.
            val sortOrder = MiBandContract.HistoryTable.TIME + " DESC"

            // The null projection, selection and arguments request all columns of all history
            // rows.
            return CursorLoader(getActivity(), MiBandContract.HistoryTable.CONTENT_URI, null, null, null, sortOrder)
        }

        override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
            // A null result and an empty result both show the placeholder.
            if (data == null || data.getCount() == 0) {
                tvPlaceholder.visibility = View.VISIBLE
            } else {
                tvPlaceholder.visibility = View.GONE
            }
            // An empty result replaces the old rows too, whose cursor the loader closes.
            historyAdapter.swapData(data)
        }

        override fun onLoaderReset(loader: Loader<Cursor>?) {

        }
    }

    private inner class ScrollTracker : RecyclerView.OnScrollListener() {
        /**
         * Running total of vertical scroll since this tracker was created. Scrolling down adds and
         * scrolling up subtracts, so +30 and then -10 gives 20. It is not reset when the data
         * changes.
         */
        private var totalDy = 0

        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            totalDy += dy

            // The total is still kept when no listener is set, so a listener added later receives
            // the full offset.
            scrollRecyclerViewListener?.move(totalDy.toFloat())
        }
    }

    /**
     * move receives the cumulative offset from ScrollTracker, not the change from a single scroll
     * event.
     */
    public interface ScrollRecyclerViewListener {
        public fun move(offset: Float)
    }
}
