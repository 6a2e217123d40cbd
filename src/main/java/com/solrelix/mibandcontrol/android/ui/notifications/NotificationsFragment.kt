/*
 * Shows the stored app notifications newest first, opens one for editing on click, and lets long
 * clicks build a selection that an indefinite snackbar offers to delete. A CursorLoader feeds rows
 * from the notifications table into NotificationsAdapter, which reports clicks and the current
 * long-click selection back to this fragment. While the delete snackbar is attached, its listeners
 * keep the list's bottom margin equal to its height and block a second snackbar, and scrolling
 * moves the add button above it; detaching undoes this. Stopping or destroying the view clears the
 * selection and dismisses the snackbar.
 */
package com.solrelix.mibandcontrol.android.ui.notifications

import android.app.Fragment
import android.app.LoaderManager
import android.content.ContentValues
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract.AppNotificationsTable
import com.solrelix.mibandcontrol.android.database.MiBandContract.AppsTable
import com.solrelix.mibandcontrol.android.ui.apps.AppNotificationDetailsActivity
import com.solrelix.mibandcontrol.android.ui.apps.AppSelectionActivity

class NotificationsFragment : Fragment(), NotificationsAdapter.OnNotificationClickListener, NotificationsAdapter.OnNotificationLongClickListener {

    private lateinit var rvNotifications: RecyclerView
    private lateinit var btnAdd: FloatingActionButton
    private lateinit var notificationAdapter: NotificationsAdapter
    private lateinit var tvPlaceholder: TextView
    private lateinit var rlRoot: RelativeLayout

    private var snackbar: Snackbar? = null
    /**
     * Kept so later long clicks can rewrite the item count in place instead of building another
     * snackbar.
     */
    private var snackbarText: TextView? = null
    // true while no delete snackbar is attached to the window
    private var snackbarEnabled = true

    private val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            // Higher ids sort first, so rows with ids 5, 9 and 2 load as 9, 5, 2.
            val sortOrder = AppNotificationsTable._ID + " DESC"
            return CursorLoader(activity, AppNotificationsTable.CONTENT_URI, null, null, null, sortOrder)
        }

        override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
            if (cursor != null) {
                // A null cursor leaves both the placeholder and the adapter untouched; otherwise
                // the placeholder shows only when the table has no rows.
                if (cursor.count == 0) {
                    tvPlaceholder.visibility = View.VISIBLE
                } else {
                    tvPlaceholder.visibility = View.GONE
                }

                notificationAdapter.swapData(cursor)
            }
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {

        }
    }

    /**
     * Runs on every layout of the snackbar view and sets the list's bottom margin to that view's
     * height, so the last rows stay visible above the snackbar.
     */
    private val layoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            val params = rvNotifications.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = v!!.height
            rvNotifications.layoutParams = params
        }

    }

    private val attachStateListener = object : View.OnAttachStateChangeListener {
        // Once the snackbar leaves the window, the next long click may build a new one, the list
        // margin goes back to 0 and the add button returns.
        override fun onViewDetachedFromWindow(v: View?) {
            snackbarEnabled = true

            val params = rvNotifications.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = 0
            rvNotifications.layoutParams = params

            btnAdd.show()
        }

        override fun onViewAttachedToWindow(v: View?) {
            snackbarEnabled = false
        }

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The lateinit views are bound only when a view is inflated; with no inflater the fragment
        // has no view.
        if (inflater == null) return null
        val view = inflater.inflate(R.layout.fragment_notifications, container, false) ?: return null
        rvNotifications = view.findViewById(R.id.notifications_rv) as RecyclerView
        btnAdd = view.findViewById(R.id.notifications_btn_add) as FloatingActionButton
        tvPlaceholder = view.findViewById(R.id.notifications_tv_placeholder) as TextView
        rlRoot = view.findViewById(R.id.notification_rl_root) as RelativeLayout

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        notificationAdapter = NotificationsAdapter(activity, this, this)
        rvNotifications.layoutManager = LinearLayoutManager(activity)
        rvNotifications.itemAnimator = DefaultItemAnimator()
        rvNotifications.adapter = notificationAdapter
        rvNotifications.addOnScrollListener(NotificationScrollListener())

        btnAdd.setOnClickListener {
            openAppSelection()
        }

        // initLoader reuses an existing loader with id 0 instead of creating another.
        loaderManager.initLoader(0, null, loaderCallbacks)
    }

    override fun onStop() {
        resetState()

        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        resetState()
    }

    private fun openAppSelection() {
        val intent = Intent(activity, AppSelectionActivity::class.java)
        startActivity(intent)
    }

    /**
     * Clears the adapter's selection lists, dismisses any open snackbar and redraws every row.
     */
    private fun resetState() {
        notificationAdapter.clearLists()
        snackbar?.dismiss()
        notificationAdapter.notifyDataSetChanged()
    }

    /**
     * Receives the adapter's selection after each long click. An empty selection dismisses the
     * snackbar. While a snackbar is attached, only its text changes, for example from 2 to 3
     * items; a new snackbar is built only when none is attached. Returning true consumes the long
     * click.
     */
    override fun onNotificationLongClick(itemList: ArrayList<Int>, positionsList: ArrayList<Int>, appPackageList: ArrayList<String>): Boolean {
        if (itemList.isEmpty()) {
            snackbar?.dismiss()
        }



        snackbarText?.text = getString(R.string.text_delete_items).format(itemList.size)
        if (snackbarEnabled) {
            showDeleteSnackbar(itemList, appPackageList)
        }

        return true
    }

    /**
     * Opens the details screen in edit mode for the tapped notification with the view info bundle;
     * overridePendingTransition(0, 0) turns off the default window animation.
     */
    override fun onNotificationClick(notificationId: Int, viewInfo: Bundle) {
        val intent = Intent(activity, AppNotificationDetailsActivity::class.java)
        intent.putExtra("isEdit", true)
        intent.putExtra("appNotificationId", notificationId)
        intent.putExtra("viewInfoExtra", viewInfo)
        startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }

    /**
     * While the snackbar view is shown, a 48 px snackbar gives translationY -48; otherwise the
     * button returns to 0. With no snackbar built yet nothing changes.
     */
    private fun moveButtonAboveSnackbar() {
        if (snackbar != null) {
            if (snackbar!!.view.isShown) {
                btnAdd.translationY = -snackbar!!.view.height.toFloat()
            } else {
                btnAdd.translationY = 0f // Initial state
            }
        }
    }

    private inner class NotificationScrollListener : RecyclerView.OnScrollListener() {
        private var scrollOffset = 0

        override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // The adapter's start-to-animate flag is set to false once the user drags or the list
            // settles.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                notificationAdapter.setStartToAnimate(false)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // scrollOffset stays 0, so any downward scroll (dy > 0) hides the add button and any
            // other scroll shows it; both branches then reposition it against the snackbar.
            if (dy > scrollOffset) {
                btnAdd.hide()
                moveButtonAboveSnackbar()
            } else {
                btnAdd.show()
                moveButtonAboveSnackbar()
            }
        }
    }

    private fun showDeleteSnackbar(ids: ArrayList<Int>, packages: ArrayList<String>) {

        // The snackbar stays until dismissed; its action captures these id and package lists.
        snackbar = Snackbar.make(rlRoot, getString(R.string.text_delete_items).format(ids.size), Snackbar.LENGTH_INDEFINITE)
        snackbar?.setAction(getString(R.string.text_delete_label)) {
            deleteItems(ids, packages)
        }

        snackbar?.setActionTextColor(Color.RED)
        val snackbarView = snackbar?.view
        // The cast lets the built-in snackbar_text view be found and recoloured, and attaches the
        // two listeners so the snackbar's own attach and layout events drive the fragment's state.
        val snackbarLayout: Snackbar.SnackbarLayout = snackbarView as Snackbar.SnackbarLayout

        snackbarText = snackbarLayout.findViewById(R.id.snackbar_text) as TextView
        snackbarText?.setTextColor(Color.YELLOW)

        snackbarLayout.addOnAttachStateChangeListener(attachStateListener)
        snackbarLayout.addOnLayoutChangeListener(layoutChangeListener)

        snackbar?.show()
    }

    private fun deleteItems(ids: ArrayList<Int>, packages: ArrayList<String>) {

        // Ids [3, 7] give "(3,7)", and the notification rows with those ids are deleted through
        // the content resolver.
        val notificationsMatch = ids.joinToString(",", "(", ")")
        val notificationSelection = AppNotificationsTable._ID + " IN " + notificationsMatch
        activity.contentResolver.delete(AppNotificationsTable.CONTENT_URI, notificationSelection, null)

        // The packages are joined the same way, and matching apps rows get IS_SELECTED set to
        // false before the adapter's lists are cleared.
        val appMatch = packages.joinToString(",", "(", ")")
        val appSelection = AppsTable.PACKAGE_NAME + " IN " + appMatch
        val updValues = ContentValues()
        updValues.put(AppsTable.IS_SELECTED, false)
        activity.contentResolver.update(AppsTable.CONTENT_URI, updValues, appSelection, null)
        notificationAdapter.clearLists()
    }
}
