/*
 * Lists installed apps not yet marked selected and lets the user pick one to create a notification
 * for. On creation it starts AppsParseTask to fill the apps table. When the task reports back, the
 * progress bar is hidden, and a true result starts a CursorLoader whose cursor goes to
 * AppsAdapter. A tap on a row comes back through onAppClick, which creates the notification record
 * and opens its details screen.
 */
package com.solrelix.mibandcontrol.android.ui.apps

import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract.AppsTable
import com.solrelix.mibandcontrol.android.player.NotificationStoreHolder
import com.solrelix.mibandcontrol.android.ui.widget.LoadingProgressBar

class AppSelectionActivity : AppCompatActivity(), AppsAdapter.OnAppClickListener, AppsParseTask.AppParserCallback {

    private val cursorCallbacks = CursorCallbacks()

    private lateinit var rvApps: RecyclerView
    private lateinit var appsAdapter: AppsAdapter
    private lateinit var progressBar: LoadingProgressBar
    private lateinit var tvPlaceHolder: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_app_choose)

        // The task is started before the views are looked up. Its result reaches appParsedSuccess
        // on the main thread, which can only happen after onCreate has returned and progressBar is
        // set.
        AppsParseTask(applicationContext, this).execute()

        appsAdapter = AppsAdapter(this, this)

        findViews()

        rvApps.layoutManager = LinearLayoutManager(this)
        rvApps.itemAnimator = DefaultItemAnimator()
        rvApps.adapter = appsAdapter

        setSupportActionBar(findViewById(R.id.app_choose_toolbar) as Toolbar)

        supportActionBar?.title = getString(R.string.text_select_app)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun findViews() {
        rvApps = findViewById(R.id.app_choose_rv_apps) as RecyclerView
        progressBar = findViewById(R.id.app_choose_pb) as LoadingProgressBar
        tvPlaceHolder = findViewById(R.id.app_choose_tv_add_contact_placeholder) as TextView
    }

    override fun onAppClick(appPackage: String) {
        val id = NotificationStoreHolder.createDefaultAppNotificationWithAppPackage(applicationContext, appPackage)

        val intent = Intent(applicationContext, AppNotificationDetailsActivity::class.java)
        intent.putExtra("isEdit", false)
        intent.putExtra("appNotificationId", id)
        startActivity(intent)

        // Finishing takes the picker off the back stack, so leaving the details screen does not
        // come back here.
        finish()
    }

    override fun appParsedSuccess(success: Boolean) {
        progressBar.visibility = View.GONE

        // When the task reports false, the loader is never started, so the list stays empty and
        // the placeholder keeps its layout visibility.
        if (success)
            loaderManager.initLoader(0, null, cursorCallbacks)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private inner class CursorCallbacks : LoaderManager.LoaderCallbacks<Cursor> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            // Only rows whose IS_SELECTED flag is 0 are shown, so apps already marked selected
            // drop out of the list.
            val selection = AppsTable.IS_SELECTED + " = 0"

            return CursorLoader(baseContext,
                    AppsTable.CONTENT_URI,
                    null,
                    selection,
                    null,
                    null)
        }

        override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
            // A null cursor is ignored. An empty cursor is still passed to the adapter so stale
            // rows are cleared, and with zero rows the placeholder is shown.
            data?.let {
                appsAdapter.swapData(data)

                if (data.count == 0)
                    tvPlaceHolder.visibility = View.VISIBLE
                else
                    tvPlaceHolder.visibility = View.GONE
            }
        }

        override fun onLoaderReset(loader: Loader<Cursor>?) {
        }
    }

}
