/*
 * Lists the per-contact call notification rows from a content provider in a RecyclerView, and
 * keeps a checkbox in sync with a single "all calls" row. Loader 0 feeds the per-contact cursor to
 * the adapter, and loader 1 reads the all-calls row into the checkbox. Adding a contact goes
 * through the system phone picker, then a lookup by contact id, then a create or update through
 * NotificationStoreHolder, then a restart of loader 0, and finally the details screen opens.
 * Long-click selection in the adapter drives a delete snackbar, whose attach and layout listeners
 * adjust the list margin and the add button. The selection is cleared on stop and when the view is
 * destroyed.
 */
package com.solrelix.mibandcontrol.android.ui.calls

import android.app.Activity
import android.app.Fragment
import android.app.LoaderManager
import android.content.ContentValues
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.player.NotificationStoreHolder

class CallsFragment : Fragment(), CallsAdapter.OnCallLongClickListener, CallsAdapter.OnContactClickListener {

    private lateinit var btnAdd: FloatingActionButton
    private lateinit var rvCalls: RecyclerView
    private lateinit var chbAllCalls: CheckBox
    private lateinit var tvAddContactPlaceholder: TextView
    private lateinit var rlAllCalls: RelativeLayout
    private lateinit var callsAdapter: CallsAdapter

    private var snackbar: Snackbar? = null
    private var tvSnackbarText: TextView? = null

    /**
     * Sent with the picker intent and checked again in onActivityResult, so that results from
     * other requests are ignored.
     */
    private val pickContactRequestCode = 123
    /**
     * Starts true so that the first long click builds a snackbar. The attach listener keeps it
     * false while a snackbar is on the window, so later long clicks only update the text of that
     * snackbar.
     */
    private var detached = true

    private val callsLoaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            return CursorLoader(
                activity,
                MiBandContract.CallNotificationsTable.CONTENT_URI,
                null,
                null,
                null,
                null
            )
        }

        override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
            // A null cursor is ignored. An empty cursor still goes to the adapter, but it also
            // shows the "add contact" placeholder instead of an empty list.
            cursor?.let {
                if (it.count == 0) {
                    tvAddContactPlaceholder.visibility = View.VISIBLE
                } else {
                    tvAddContactPlaceholder.visibility = View.GONE
                }
                callsAdapter.swapData(it)
            }
        }

        override fun onLoaderReset(loader: Loader<Cursor>) = Unit
    }

    private val allCallsLoaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onLoaderReset(loader: Loader<Cursor>) = Unit

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            return CursorLoader(
                activity,
                MiBandContract.AllCallsNotificationsTable.CONTENT_URI,
                null,
                null,
                null,
                null
            )
        }

        override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
            // Only the first row is read. IS_ENABLED equal to 1 checks the box, and any other
            // value unchecks it. If the value changes the box, the listener set in
            // onActivityCreated runs and writes that value back to the prefs and the provider.
            if (cursor != null && cursor.moveToFirst()) {
                val isChecked = cursor.getInt(
                    cursor.getColumnIndex(MiBandContract.AllCallsNotificationsTable.IS_ENABLED)
                ) == 1
                chbAllCalls.isChecked = isChecked
            }
        }
    }

    private val layoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // get the height of the Snackbar
            // and set the recyclerView margin to it.
            // for displaying the last item of the recyclerView
            rvCalls.layoutParams = (rvCalls.layoutParams as ViewGroup.MarginLayoutParams).apply {
                // Here v is the snackbar view. For example, a 48 px tall snackbar gives the list a
                // 48 px bottom margin, so its last row can still scroll above the snackbar.
                bottomMargin = v.height
            }
        }
    }

    private val attachStateListener = object : View.OnAttachStateChangeListener {
        // Runs when the snackbar leaves the window, after it is dismissed or swiped away. The
        // margin and the add button are restored, and detached is set so that the next long click
        // creates a new snackbar.
        override fun onViewDetachedFromWindow(v: View) {
            detached = true
            rvCalls.layoutParams = (rvCalls.layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = 0
            }

            btnAdd.show()
        }

        override fun onViewAttachedToWindow(v: View) {
            detached = false
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_calls, container, false) ?: return null
        btnAdd = view.findViewById(R.id.calls_btn_add) as FloatingActionButton
        rvCalls = view.findViewById(R.id.calls_rv) as RecyclerView
        chbAllCalls = view.findViewById(R.id.calls_chb_all_calls) as CheckBox
        tvAddContactPlaceholder = view.findViewById(R.id.calls_tv_add_contact_placeholder) as TextView
        rlAllCalls = view.findViewById(R.id.calls_rl_all_calls) as RelativeLayout
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The checkbox listener is set before the value is restored from the prefs below.
        // Restoring a checked state therefore also runs setGlobalCallsEnabled(true), which
        // rewrites the same value to the prefs and to provider row -1.
        btnAdd.setOnClickListener { pickContact() }
        chbAllCalls.setOnCheckedChangeListener { _, isChecked -> setGlobalCallsEnabled(isChecked) }
        rlAllCalls.setOnClickListener {
            startActivity(
                Intent(activity, AllCallsDetailsActivity::class.java)
            )
        }

        // This fragment serves as both the long-click and the click listener of the adapter.
        callsAdapter = CallsAdapter(activity, this, this)

        rvCalls.layoutManager = LinearLayoutManager(activity)
        rvCalls.itemAnimator = DefaultItemAnimator()
        rvCalls.adapter = callsAdapter
        rvCalls.addOnScrollListener(ScrollListener())

        chbAllCalls.isChecked = SharedPrefs.getBooleanProperty(activity, R.string.key_is_global_calls_enabled)

        // The ids tell the two loaders apart. onActivityResult calls restartLoader with id 0 to
        // refresh the list after an insert or an update.
        loaderManager.initLoader(0, null, callsLoaderCallbacks)
        loaderManager.initLoader(1, null, allCallsLoaderCallbacks)
    }

    private fun pickContact() {
        val intent = Intent(
            Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        )
        startActivityForResult(intent, pickContactRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker, a result for another request code or a missing intent all fall
        // through without doing anything.
        if (resultCode == Activity.RESULT_OK && requestCode == pickContactRequestCode && data != null) {
            data.data?.let { contactData ->
                val resolver = activity.contentResolver
                val cursor = resolver.query(contactData, null, null, null, null)
                // The picked URI points at a phone data row, which supplies the contact id, the
                // display name and the thumbnail. A null or empty thumbnail is stored as an empty
                // string.
                if (cursor != null && cursor.moveToFirst()) {
                    val contactId =
                        cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))
                    val contactName =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                    val thumbnailUri: String? =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI))

                    val thumbnail = if (thumbnailUri.isNullOrEmpty()) {
                        ""
                    } else {
                        thumbnailUri!!
                    }

                    cursor.close()
                    // contactId is an Int, so it goes straight into the selection. The query only
                    // checks whether this contact already has a notification row.
                    val selection = "${MiBandContract.CallNotificationsTable.CONTACT_ID} = $contactId"
                    val c =
                        resolver.query(
                            MiBandContract.CallNotificationsTable.CONTENT_URI,
                            null,
                            selection,
                            null,
                            null
                        )

                    // If the provider returns a null cursor, nothing is created or opened.
                    c?.let {
                        // With no existing row, a default notification is created for the contact.
                        // Otherwise the stored name and thumbnail are updated by contact id. Both
                        // branches restart loader 0 and open the details screen with the id that
                        // NotificationStoreHolder returns.
                        if (!it.moveToFirst()) {
                            it.close()
                            val notificationId =
                                NotificationStoreHolder.createDefaultCallNotification(
                                    activity,
                                    contactId,
                                    contactName,
                                    thumbnail
                                )
                            loaderManager.restartLoader(0, null, callsLoaderCallbacks)
                            openCallNotificationDetails(notificationId)
                        } else {
                            it.close()
                            val notificationId =
                                NotificationStoreHolder.updateCallNotification(
                                    activity,
                                    contactName,
                                    thumbnail,
                                    contactId
                                )
                            loaderManager.restartLoader(0, null, callsLoaderCallbacks)
                            openCallNotificationDetails(notificationId)
                        }
                    }
                } else {
                    cursor?.close()
                }
            }
        }
    }


    /**
     * Dismisses any delete snackbar and drops the selection, so the selection does not survive
     * leaving the screen.
     */
    override fun onStop() {
        clearSelection()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearSelection()
    }

    /**
     * scrollThreshold stays 0, so any downward scroll (dy > 0) hides the add button, and an upward
     * or zero scroll shows it. Each call also re-applies the offset above the snackbar.
     */
    private inner class ScrollListener : RecyclerView.OnScrollListener() {

        private var scrollThreshold: Int = 0

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                // Once the user drags or flings the list, the adapter's start animation is turned
                // off. Nothing in this class turns it back on.
                callsAdapter.setStartToAnimate(false)
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (dy > scrollThreshold) {
                btnAdd.hide()
                translateAddButton()
            } else {
                btnAdd.show()
                translateAddButton()
            }
        }
    }

    /**
     * Saves the flag in both places: the shared prefs, and the provider's all-calls row, whose _ID
     * is -1.
     */
    private fun setGlobalCallsEnabled(isEnabled: Boolean) {
        SharedPrefs.setBooleanProperty(activity, R.string.key_is_global_calls_enabled, isEnabled)
        val values = ContentValues()
        values.put(MiBandContract.AllCallsNotificationsTable.IS_ENABLED, isEnabled)
        // the global "all calls" entry is stored under id -1
        val selection = "${MiBandContract.AllCallsNotificationsTable._ID} = -1"
        activity.contentResolver.update(
            MiBandContract.AllCallsNotificationsTable.CONTENT_URI,
            values,
            selection,
            null
        )
    }

    override fun onContactClick(id: Int) {
        openCallNotificationDetails(id)
    }

    /**
     * idList holds the current selection. An empty selection dismisses the snackbar. Otherwise the
     * count is written into the shown text, so a selection of 3 fills the
     * R.string.text_delete_items format with 3. A new snackbar is built only when none is
     * attached.
     */
    override fun onContactLongClick(idList: ArrayList<Int>, positionsList: ArrayList<Int>): Boolean {
        if (idList.isEmpty())
            snackbar?.dismiss()

        tvSnackbarText?.text = String.format(getString(R.string.text_delete_items), idList.size)

        if (detached) {
            showDeleteSnackbar(idList)
        }

        return true
    }

    /**
     * notifyDataSetChanged redraws every row, so the cleared selection also disappears from the
     * screen.
     */
    private fun clearSelection() {
        callsAdapter.clearLists()
        snackbar?.dismiss()
        callsAdapter.notifyDataSetChanged()
    }

    private fun openCallNotificationDetails(notificationId: Int) {
        val intent = Intent(activity, CallNotificationDetailsActivity::class.java)
        // The details activity receives the notification id under this key.
        intent.putExtra("callNotificationId", notificationId)
        startActivity(intent)
    }

    /**
     * Does nothing until a snackbar has been created. While it is shown, the add button is lifted
     * by its height, so a 48 px snackbar gives translationY -48. Otherwise the offset resets to 0.
     */
    private fun translateAddButton() {
        snackbar?.let {
            if (it.view.isShown) {
                btnAdd.translationY = - it.view.height.toFloat()
            } else {
                btnAdd.translationY = 0f
            }
        }
    }

    /**
     * The snackbar is indefinite, so it stays up until it is deleted, swiped away or cleared by
     * clearSelection. Its action deletes the ids in the list that was passed in here.
     */
    private fun showDeleteSnackbar(idList: ArrayList<Int>) {
        snackbar = Snackbar.make(
            rlAllCalls,
            String.format(getString(R.string.text_delete_items), idList.size),
            Snackbar.LENGTH_INDEFINITE
        )

        snackbar?.let {
            it.setAction(getString(R.string.text_delete_label)) {
                deleteCalls(idList)
            }
            it.setActionTextColor(Color.RED)

            val snackbarView = it.view
            snackbarView.let { view ->
                val snackbarLayout = view as Snackbar.SnackbarLayout
                // The text view is kept so that onContactLongClick can update the count without
                // rebuilding the snackbar.
                tvSnackbarText = snackbarLayout.findViewById(R.id.snackbar_text) as TextView
                tvSnackbarText?.setTextColor(Color.YELLOW)

                // These listeners track whether the snackbar is on the window and how tall it is.
                // That state drives the detached flag, the list margin and the reset of the add
                // button.
                snackbarLayout.addOnAttachStateChangeListener(attachStateListener)
                snackbarLayout.addOnLayoutChangeListener(layoutChangeListener)
            }

            it.show()
        }
    }

    private fun deleteCalls(idList: ArrayList<Int>) {
        // For example, ids [4, 7, 9] become "(4,7,9)", which gives the selection "_ID IN (4,7,9)"
        // and deletes all three rows in one call.
        val idsMatch = idList.joinToString(separator = ",", prefix = "(", postfix = ")")
        val selection =
            "${MiBandContract.CallNotificationsTable._ID} IN $idsMatch"
        activity.contentResolver.delete(
            MiBandContract.CallNotificationsTable.CONTENT_URI,
            selection,
            null
        )
        // After the delete, the adapter's selection lists are emptied and the snackbar is
        // dismissed. The detach callback then restores the list margin and the add button.
        callsAdapter.clearLists()
        snackbar?.dismiss()
    }
}
