/*
 * Shows and edits the single "all calls" notification settings row. On creation it binds views,
 * sets up the toolbar and starts a loader that reads the row joined with its melody and colour.
 * Each load fills the views and rebinds the row click handlers to the loaded values, so dialogs
 * open with the current setting preselected. Checkbox toggles and dialog callbacks each write one
 * column back through the content resolver, keyed by callId. The global switch is also mirrored
 * into shared preferences.
 */
package com.solrelix.mibandcontrol.android.ui.calls

import android.app.LoaderManager
import android.content.ContentValues
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.database.DatabaseHelper.DatabaseTables
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.player.MelodyCommands
import com.solrelix.mibandcontrol.android.ui.notifications.MelodySelectDialog
import com.solrelix.mibandcontrol.android.ui.notifications.RepeatCounterDialogFragment
import com.solrelix.mibandcontrol.android.ui.widget.CircleView
import com.solrelix.mibandcontrol.android.util.AppUtils

/**
 * Implements the three dialog listener interfaces so the dialogs it opens can report the picked
 * value back here.
 */
class AllCallsDetailsActivity : AppCompatActivity(), MelodySelectDialog.OnMelodySelectedListener, RepeatCounterDialogFragment.OnRepeatSelectedListener, SelectDelayDialogFragment.OnDelaySelectedListener {

    private lateinit var tvRepeatCounter: TextView
    private lateinit var tvMelodyName: TextView
    private lateinit var tvTest: TextView
    private lateinit var tvNotifyLaterValue: TextView
    private lateinit var chbGlobalNotification: CheckBox
    private lateinit var chbRepeat: CheckBox
    private lateinit var rlColor: RelativeLayout
    private lateinit var rlMelody: RelativeLayout
    private lateinit var rlRepeat: RelativeLayout
    private lateinit var rlNotifyLater: RelativeLayout
    private lateinit var viewCircleColor: CircleView
    private lateinit var tvColorName: TextView

    /**
     * Row key used in the loader selection and in every update.
     */
    private var callId = -1

    /**
     * Handles both checkboxes. Because onLoadFinished sets isChecked after this listener is
     * attached, loading a row also fires it whenever the value changes, which writes the loaded
     * value back unchanged.
     */
    private val checkedChangeListener = CompoundButton.OnCheckedChangeListener { compoundButton, b ->
        val contentValues = ContentValues()
        // Declared once and assigned in each branch. Any other view id falls through without
        // touching the database.
        val selection: String
        when (compoundButton.id) {
            R.id.all_calls_details_chb_global -> {
                // Only the global switch is also mirrored to shared preferences; the repeat switch
                // is stored in the database alone.
                SharedPrefs.setBooleanProperty(baseContext, R.string.key_is_global_calls_enabled, b)
                contentValues.put(MiBandContract.AllCallsNotificationsTable.IS_ENABLED, b)
                selection = MiBandContract.AllCallsNotificationsTable._ID + " = " + callId
                contentResolver.update(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, contentValues, selection, null)
            }
            R.id.all_calls_details_chb_repeat -> {
                contentValues.put(MiBandContract.AllCallsNotificationsTable.IS_REPEAT_ENABLED, b)
                selection = MiBandContract.AllCallsNotificationsTable._ID + " = " + callId
                contentResolver.update(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, contentValues, selection, null)
            }
        }
    }

    /**
     * Feeds the screen from one joined query. The callbacks are held in a field so initLoader can
     * reuse them across loads.
     */
    private val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            // The column is prefixed with the table name because the join also carries the colours
            // table's _ID, and a bare _ID would be ambiguous.
            val selection = DatabaseTables.ALL_CALLS_NOTIFICATIONS + "." + MiBandContract.AllCallsNotificationsTable._ID + " = " + callId
            return CursorLoader(baseContext, MiBandContract.AllCallsNotificationsTable.ALL_CALLS_NOTIFICATIONS_JOIN_URI, getProjection(), selection, null, null)
        }

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            // Only the first row is read. A null or empty cursor leaves the views and click
            // handlers as they were.
            if (data != null && data.moveToFirst()) {
                val melodyId = data.getInt(ColumnIndex.NOTIFICATION_MELODY_ID)
                val repeatCounter = data.getInt(ColumnIndex.NOTIFICATION_REPEAT_COUNTER)
                // Flags are stored as integers, so exactly 1 means true and any other value means
                // false.
                val isEnabled = data.getInt(ColumnIndex.NOTIFICATION_IS_ENABLED) == 1
                val isRepeatEnabled = data.getInt(ColumnIndex.NOTIFICATION_IS_REPEAT_ENABLED) == 1
                val melodyName = data.getString(ColumnIndex.NOTIFICATION_MELODY_NAME)
                val delayTime = data.getInt(ColumnIndex.NOTIFICATION_ALL_CALLS_DELAY_TIME)
                val colorName = data.getString(ColumnIndex.NOTIFICATION_COLOR_NAME)
                val colorHex = data.getString(ColumnIndex.NOTIFICATION_COLOR_HEX)
                val colorId = data.getInt(ColumnIndex.NOTIFICATION_COLOR_ID)

                tvColorName.text = colorName
                // Color.parseColor throws IllegalArgumentException if the stored hex string is not
                // a format it accepts, such as "#RRGGBB".
                val parseColor = Color.parseColor(colorHex)
                viewCircleColor.setColor(parseColor)

                chbGlobalNotification.isChecked = isEnabled
                chbRepeat.isChecked = isRepeatEnabled
                tvMelodyName.text = melodyName
                // A counter of 0 shows the "no repeats" text. Any other value is shown as a
                // number, so 3 appears as "3".
                tvRepeatCounter.text = if (repeatCounter == 0) getString(R.string.text_no_repeats) else repeatCounter.toString()
                // delayTime is substituted into the text_notify_format resource string.
                tvNotifyLaterValue.text = String.format(getString(R.string.text_notify_format), delayTime)

                // The handlers are rebound on every load, so each lambda captures the latest
                // values. A dialog opened afterwards therefore starts from the current setting.
                rlColor.setOnClickListener { v -> showComingSoonToast(colorId) }
                rlMelody.setOnClickListener { v -> showMelodyDialog(melodyId) }
                rlRepeat.setOnClickListener { v -> showRepeatDialog(repeatCounter) }
                rlNotifyLater.setOnClickListener { v -> showDelayDialog(delayTime) }
                tvTest.setOnClickListener { playPreviewMelody(colorId) }
            }
        }

        // No cursor reference is kept anywhere, so there is nothing to release here.
        override fun onLoaderReset(loader: Loader<Cursor>) {

        }
    }

    /**
     * Order matters here. The layout must exist before initViews looks up views. initViews must
     * also run before the loader starts, because onLoadFinished writes to lateinit views and would
     * throw if they were not yet assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_calls_details)

        initViews()
        setupToolbar()
        loaderManager.initLoader(0, null, loaderCallbacks)
    }

    /**
     * The toolbar's up arrow closes the screen. Every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun initViews() {
        tvRepeatCounter = findViewById(R.id.all_calls_details_tv_repeat_counter) as TextView
        tvMelodyName = findViewById(R.id.all_calls_details_tv_melody_name) as TextView
        chbGlobalNotification = findViewById(R.id.all_calls_details_chb_global) as CheckBox
        chbRepeat = findViewById(R.id.all_calls_details_chb_repeat) as CheckBox

        rlColor = findViewById(R.id.all_calls_details_rl_color) as RelativeLayout
        rlMelody = findViewById(R.id.all_calls_details_rl_melody) as RelativeLayout
        rlRepeat = findViewById(R.id.all_calls_details_rl_repeat) as RelativeLayout
        rlNotifyLater = findViewById(R.id.all_calls_details_rl_notify) as RelativeLayout

        tvTest = findViewById(R.id.all_calls_details_tv_test_app) as TextView
        tvNotifyLaterValue = findViewById(R.id.all_calls_details_tv_notify_value) as TextView

        viewCircleColor = findViewById(R.id.all_calls_details_color_view) as CircleView
        tvColorName = findViewById(R.id.all_calls_details_tv_color_name) as TextView

        // The same listener instance serves both checkboxes and tells them apart by view id.
        chbGlobalNotification.setOnCheckedChangeListener(checkedChangeListener)
        chbRepeat.setOnCheckedChangeListener(checkedChangeListener)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.all_calls_details_toolbar) as Toolbar)
        // The title is hidden and the up arrow is shown, and that arrow is handled in
        // onOptionsItemSelected.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun showComingSoonToast(colorId: Int) {
        AppUtils.showComingSoonToast(this)
    }

    /**
     * The dialogs are shown through the platform fragmentManager. Each receives the current value
     * in its arguments Bundle and this activity as its result callback.
     */
    private fun showDelayDialog(selectedDelay: Int) {
        val dialog = SelectDelayDialogFragment()
        val args = Bundle()
        args.putInt("selectedDelay", selectedDelay)
        dialog.arguments = args
        dialog.setDelaySelectedCallback(this)
        dialog.show(fragmentManager, "delayDialog")
    }

    private fun showMelodyDialog(selectedMelodyId: Int) {
        val dialog = MelodySelectDialog()
        val args = Bundle()
        args.putInt("selectedMelodyId", selectedMelodyId)
        dialog.arguments = args
        dialog.setMelodySelectedCallback(this)
        dialog.show(fragmentManager, "melodyDialog")
    }

    private fun showRepeatDialog(selectedRepeatValue: Int) {
        val dialog = RepeatCounterDialogFragment()
        val args = Bundle()
        args.putInt("selectedRepeatValue", selectedRepeatValue)
        dialog.arguments = args
        dialog.setRepeatSelectedCallback(this)
        dialog.show(fragmentManager, "repeatDialog")
    }

    private fun playPreviewMelody(colorId: Int) {
        MelodyCommands.playAllCallsNotificationPreviewMelody(applicationContext)
    }

    /**
     * Writes only the delay column of the callId row. The other setters follow the same
     * single-column pattern.
     */
    override fun onDelaySelected(delay: Int) {
        val contentValues = ContentValues()
        contentValues.put(MiBandContract.AllCallsNotificationsTable.ALL_CALLS_DELAY_TIME, delay)
        val selection = MiBandContract.AllCallsNotificationsTable._ID + " = " + callId
        contentResolver.update(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, contentValues, selection, null)
    }

    /**
     * Stores the picked melody id. The displayed melody name comes from the join, so the stored id
     * is what links the row to it.
     */
    override fun onMelodySelected(melodyId: Int) {
        val contentValues = ContentValues()
        contentValues.put(MiBandContract.AllCallsNotificationsTable.MELODY_ID, melodyId)
        val selection = MiBandContract.AllCallsNotificationsTable._ID + " = " + callId
        contentResolver.update(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, contentValues, selection, null)
    }

    /**
     * Stores the picked repeat count. A value of 0 is later shown as the "no repeats" text.
     */
    override fun onRepeatSelected(repeatValue: Int) {
        val contentValues = ContentValues()
        contentValues.put(MiBandContract.AllCallsNotificationsTable.REPEAT_COUNTER, repeatValue)
        val selection = MiBandContract.AllCallsNotificationsTable._ID + " = " + callId
        contentResolver.update(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, contentValues, selection, null)
    }

    /**
     * Every name is qualified with its table because the join spans the notification, melody and
     * colours tables. The order here must stay in step with ColumnIndex, since values are read by
     * position.
     */
    private fun getProjection(): Array<String> {
        return arrayOf<String>(DatabaseTables.ALL_CALLS_NOTIFICATIONS + "." + MiBandContract.AllCallsNotificationsTable.MELODY_ID,  // 0
                DatabaseTables.ALL_CALLS_NOTIFICATIONS + "." + MiBandContract.AllCallsNotificationsTable.REPEAT_COUNTER,  // 1
                DatabaseTables.ALL_CALLS_NOTIFICATIONS + "." + MiBandContract.AllCallsNotificationsTable.IS_ENABLED,  // 2
                DatabaseTables.ALL_CALLS_NOTIFICATIONS + "." + MiBandContract.AllCallsNotificationsTable.IS_REPEAT_ENABLED,  // 3
                DatabaseTables.MELODY + "." + MiBandContract.MelodyTable.NAME,  // 4
                DatabaseTables.ALL_CALLS_NOTIFICATIONS + "." + MiBandContract.AllCallsNotificationsTable.ALL_CALLS_DELAY_TIME,  // 5
                DatabaseTables.COLORS + "." + MiBandContract.ColorsTable.COLOR_NAME,  // 6
                DatabaseTables.COLORS + "." + MiBandContract.ColorsTable.COLOR_HEX,  // 7
                DatabaseTables.COLORS + "." + MiBandContract.ColorsTable._ID // 8
        )
    }

    // Column positions in the projection returned by getProjection()
    private object ColumnIndex {
        val NOTIFICATION_MELODY_ID = 0
        val NOTIFICATION_REPEAT_COUNTER = 1
        val NOTIFICATION_IS_ENABLED = 2
        val NOTIFICATION_IS_REPEAT_ENABLED = 3
        val NOTIFICATION_MELODY_NAME = 4
        val NOTIFICATION_ALL_CALLS_DELAY_TIME = 5
        val NOTIFICATION_COLOR_NAME = 6
        val NOTIFICATION_COLOR_HEX = 7
        /**
         * Reads the colours table's _ID at position 8, not the notification row's own id.
         */
        val NOTIFICATION_COLOR_ID = 8
    }
}
