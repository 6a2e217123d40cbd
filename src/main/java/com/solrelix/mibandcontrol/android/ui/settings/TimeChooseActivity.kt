/*
 * Lets the user pick a daily start and end time, loads the stored pair from the schedule table
 * through a CursorLoader, and writes a new pair back when Save is chosen in the toolbar menu. The
 * four hour and minute fields are the shared state: the loader fills them from a row, the two
 * picker callbacks overwrite them, and saveSettings reads them. The picker dialogs are built in
 * onLoadFinished with the loaded times as their starting values. Both pickers run in 24-hour mode.
 */
package com.solrelix.mibandcontrol.android.ui.settings

import android.app.LoaderManager
import android.app.TimePickerDialog
import android.content.ContentValues
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract.ScheduleTimeTable

class TimeChooseActivity : AppCompatActivity() {
    private lateinit var tvTimeFrom: TextView
    private lateinit var tvTimeTo: TextView
    private lateinit var rlTimeFrom: RelativeLayout
    private lateinit var rlTimeTo: RelativeLayout

    private lateinit var startTimePickerDialog: TimePickerDialog
    private lateinit var endTimePickerDialog: TimePickerDialog


    /**
     * These stay 0 until a loaded row or a picker callback sets them; saveSettings compares them
     * as minutes since midnight.
     */
    private var hoursFrom = 0
    private var minutesFrom = 0
    private var hoursTo = 0
    private var minutesTo = 0

    /**
     * Kept as one field so the same callbacks object goes to initLoader; with id 0 the
     * LoaderManager reuses an existing loader and redelivers its last cursor instead of querying
     * again.
     */
    private val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            // Null projection, selection and sort order ask for every column of every row.
            return CursorLoader(
                    this@TimeChooseActivity,
                    ScheduleTimeTable.CONTENT_URI,
                    null, null, null, null)
        }

        override fun onLoadFinished(loader: Loader<Cursor>?, cursor: Cursor) {
            // Only the first row is read. Saving deletes before inserting, so an open screen can
            // briefly see no row; it then keeps what it shows.
            if (!cursor.moveToFirst()) return

            // getColumnIndex finds each column by name, so the column order in the table does not
            // matter.
            hoursFrom = cursor.getInt(cursor.getColumnIndex(ScheduleTimeTable.HOURS_FROM))
            minutesFrom = cursor.getInt(cursor.getColumnIndex(ScheduleTimeTable.MINUTES_FROM))
            hoursTo = cursor.getInt(cursor.getColumnIndex(ScheduleTimeTable.HOURS_TO))
            minutesTo = cursor.getInt(cursor.getColumnIndex(ScheduleTimeTable.MINUTES_TO))


            tvTimeFrom.text = String.format(getString(R.string.text_time_format), hoursFrom, minutesFrom)
            tvTimeTo.text = String.format(getString(R.string.text_time_format), hoursTo, minutesTo)

            // New dialogs are built on each load so they open at the times just read; the last
            // argument, true, selects 24-hour mode.
            startTimePickerDialog = TimePickerDialog(this@TimeChooseActivity, onStartTimeSetListener, hoursFrom, minutesFrom, true)
            endTimePickerDialog = TimePickerDialog(this@TimeChooseActivity, onEndTimeSetListener, hoursTo, minutesTo, true)
        }

        override fun onLoaderReset(loader: Loader<Cursor>?) {
        }

    }

    /**
     * Runs when the user confirms the start picker; text and fields change together, so the screen
     * shows what Save would write.
     */
    private val onStartTimeSetListener = TimePickerDialog.OnTimeSetListener { timePicker, hourOfDay, minute ->
        tvTimeFrom.text = String.format(getString(R.string.text_time_format), hourOfDay, minute)
        hoursFrom = hourOfDay
        minutesFrom = minute
    }


    private val onEndTimeSetListener = TimePickerDialog.OnTimeSetListener { timePicker, hourOfDay, minute ->
        tvTimeTo.text = String.format(getString(R.string.text_time_format), hourOfDay, minute)
        hoursTo = hourOfDay
        minutesTo = minute
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_choose)
        bindViews()
        setupToolbar()
        // Called after bindViews because onLoadFinished writes to the text views.
        loaderManager.initLoader(0, null, loaderCallbacks)
    }

    /**
     * Home closes the screen without saving; Save either shows a toast and stays, or starts the
     * write and closes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.menu_settings_save -> saveSettings()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater?.inflate(R.menu.menu_settings, menu)
        // Returning true shows the menu; here that holds whenever menuInflater is non-null.
        return menuInflater != null
    }

    private fun setupToolbar() {
        val toolbar = findViewById<View>(R.id.time_choose_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.text_select_time)
    }

    private fun bindViews() {
        tvTimeFrom = findViewById<View>(R.id.time_choose_tv_time_from) as TextView
        tvTimeTo = findViewById<View>(R.id.time_choose_tv_time_to) as TextView
        rlTimeFrom = findViewById<View>(R.id.time_choose_rl_time_from) as RelativeLayout
        rlTimeTo = findViewById<View>(R.id.time_choose_rl_time_to) as RelativeLayout


        rlTimeFrom.setOnClickListener { showStartTimePicker() }

        rlTimeTo.setOnClickListener { showEndTimePicker() }
    }

    // The dialogs exist once the stored times have loaded; a tap before that opens nothing.
    private fun showStartTimePicker() {
        if (::startTimePickerDialog.isInitialized) startTimePickerDialog.show()
    }

    private fun showEndTimePicker() {
        if (::endTimePickerDialog.isInitialized) endTimePickerDialog.show()
    }


    private fun saveSettings() {
        // Hours and minutes are compared together. 9:10–9:50 is accepted, a start at or after the
        // end is rejected, and an overnight range such as 22:00–06:00 is rejected too.
        if (hoursFrom * 60 + minutesFrom >= hoursTo * 60 + minutesTo) {
            Toast.makeText(applicationContext, getString(R.string.text_select_correct_time), Toast.LENGTH_SHORT).show()
        } else {
            // The delete and insert run on a plain background thread so the content resolver is
            // not called on the main thread; finish below runs at once, without waiting for the
            // write to complete.
            Thread({
                val values = ContentValues()
                values.put(ScheduleTimeTable.HOURS_FROM, hoursFrom)
                values.put(ScheduleTimeTable.MINUTES_FROM, minutesFrom)
                values.put(ScheduleTimeTable.HOURS_TO, hoursTo)
                values.put(ScheduleTimeTable.MINUTES_TO, minutesTo)

                // Replace the stored schedule with the new one
                contentResolver.delete(ScheduleTimeTable.CONTENT_URI, null, null)
                contentResolver.insert(ScheduleTimeTable.CONTENT_URI, values)
            }).start()
            finish()
        }
    }
}
