/*
 * Shows and edits the settings of one call notification, chosen by the int extra
 * "callNotificationId". onCreate binds the views and the toolbar, then starts loader 0. The loader
 * reads that row from a join of the call-notification, melody and color tables, and onLoadFinished
 * fills the views and wires the click handlers with the loaded values. Dialog callbacks and
 * checkbox changes each write one column back to the same row through the content resolver. Views
 * change only when the loader delivers a cursor, never directly from those writes.
 */
package com.solrelix.mibandcontrol.android.ui.calls

import android.app.LoaderManager
import android.content.ContentValues
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.database.DatabaseHelper.DatabaseTables
import com.solrelix.mibandcontrol.android.database.MiBandContract.CallNotificationsTable as CallEntry
import com.solrelix.mibandcontrol.android.database.MiBandContract.ColorsTable as ColorColumns
import com.solrelix.mibandcontrol.android.database.MiBandContract.MelodyTable as MelodyColumns
import com.solrelix.mibandcontrol.android.player.MelodyCommands
import com.solrelix.mibandcontrol.android.util.AppUtils
import com.solrelix.mibandcontrol.android.ui.notifications.MelodySelectDialog
import com.solrelix.mibandcontrol.android.ui.notifications.RepeatCounterDialogFragment
import com.solrelix.mibandcontrol.android.ui.widget.CircleView

class CallNotificationDetailsActivity : AppCompatActivity(), MelodySelectDialog.OnMelodySelectedListener, RepeatCounterDialogFragment.OnRepeatSelectedListener, SelectDelayDialogFragment.OnDelaySelectedListener {

    /**
     * Row id used in the loader's selection and in every update's where clause. It stays 0 when
     * the intent carries no extra.
     */
    private var notificationId: Int = 0

    private lateinit var tvTitle: TextView
    private lateinit var tvRepeatCounter: TextView
    private lateinit var tvMelodyName: TextView
    private lateinit var tvTest: TextView
    private lateinit var tvNotifyLaterValue: TextView

    private lateinit var chbGlobalNotification: CheckBox
    private lateinit var chbRepeat: CheckBox

    private lateinit var ivAppIcon: ImageView

    private lateinit var rlColor: RelativeLayout
    private lateinit var rlMelody: RelativeLayout
    private lateinit var rlRepeat: RelativeLayout
    private lateinit var rlNotifyLater: RelativeLayout

    private lateinit var viewCircleColor: CircleView
    private lateinit var tvColorName: TextView

    /**
     * bindViews must run before initLoader. The lateinit views are read in onLoadFinished, and
     * reading one before it is assigned throws UninitializedPropertyAccessException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_details)

        notificationId = intent.getIntExtra("callNotificationId", 0)

        bindViews()
        setupToolbar()

        // loaderCallbacks is a property initializer, so it is already set at construction even
        // though it is declared further down.
        loaderManager.initLoader(0, null, loaderCallbacks)
    }

    /**
     * Handles the up arrow enabled in setupToolbar by closing the screen. Other items go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each cast throws ClassCastException if the layout's view at that id has another type. Both
     * checkboxes share one listener, which tells them apart by view id.
     */
    private fun bindViews() {
        tvTitle = findViewById(R.id.contact_details_tv_title) as TextView
        tvRepeatCounter = findViewById(R.id.contact_details_tv_repeat_counter) as TextView
        tvMelodyName = findViewById(R.id.contact_details_tv_melody_name) as TextView
        chbGlobalNotification = findViewById(R.id.contact_details_chb_global) as CheckBox
        chbRepeat = findViewById(R.id.contact_details_chb_repeat) as CheckBox
        ivAppIcon = findViewById(R.id.contact_details_iv_app_icon) as ImageView
        rlColor = findViewById(R.id.contact_details_rl_color) as RelativeLayout
        rlMelody = findViewById(R.id.contact_details_rl_melody) as RelativeLayout
        rlRepeat = findViewById(R.id.contact_details_rl_repeat) as RelativeLayout
        rlNotifyLater = findViewById(R.id.contact_details_rl_notify) as RelativeLayout
        tvTest = findViewById(R.id.contact_details_tv_test_app) as TextView
        tvNotifyLaterValue = findViewById(R.id.contact_details_tv_notify_value) as TextView
        viewCircleColor = findViewById(R.id.contact_details_color_view) as CircleView
        tvColorName = findViewById(R.id.contact_details_tv_color_name) as TextView

        // The listener is attached before the loader sets isChecked. When a loaded value differs
        // from the current state, onLoadFinished triggers the listener, which writes that same
        // value back to the row.
        chbGlobalNotification.setOnCheckedChangeListener(checkedChangeListener)
        chbRepeat.setOnCheckedChangeListener(checkedChangeListener)
    }

    /**
     * The title text is hidden because tvTitle shows the contact name instead. The up arrow is
     * handled in onOptionsItemSelected.
     */
    private fun setupToolbar() {
        val toolbar = findViewById(R.id.contact_details_toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Columns are prefixed with their table names because the join URI spans three tables. The
     * order here defines the indexes in NotificationColumns, so both must change together.
     */
    private fun buildProjection(): Array<String> {
        return arrayOf(DatabaseTables.CALL_NOTIFICATIONS + "." + CallEntry.MELODY_ID,
                DatabaseTables.CALL_NOTIFICATIONS + "." + CallEntry.REPEAT_COUNTER,
                DatabaseTables.CALL_NOTIFICATIONS + "." + CallEntry.IS_ENABLED,
                DatabaseTables.CALL_NOTIFICATIONS + "." + CallEntry.IS_REPEAT_ENABLED,
                DatabaseTables.MELODY + "." + MelodyColumns.NAME,
                DatabaseTables.CALL_NOTIFICATIONS + "." + CallEntry.CONTACT_NAME,
                DatabaseTables.CALL_NOTIFICATIONS + "." + CallEntry.CONTACT_PHOTO_URI,
                DatabaseTables.CALL_NOTIFICATIONS + "." + CallEntry.CONTACT_DELAY_TIME,
                DatabaseTables.COLORS + "." + ColorColumns.COLOR_NAME,
                DatabaseTables.COLORS + "." + ColorColumns.COLOR_HEX,
                DatabaseTables.COLORS + "." + ColorColumns._ID
        )
    }

    /**
     * Only shows the AppUtils coming-soon toast, so the color row opens no editor.
     */
    private fun showComingSoon(colorId: Int) {
        AppUtils.showComingSoonToast(this)
    }

    /**
     * The dialog gets the current delay under "selectedDelay" and reports a choice to
     * onDelaySelected. It is shown with the framework fragmentManager, not a support one, under
     * the tag "delayDialog".
     */
    private fun showDelayDialog(selectedDelayValue: Int) {
        val dialog = SelectDelayDialogFragment()
        val args = Bundle()
        args.putInt("selectedDelay", selectedDelayValue)
        dialog.arguments = args
        dialog.setDelaySelectedCallback(this)
        dialog.show(fragmentManager, "delayDialog")
    }

    /**
     * The current melody id is passed as "selectedMelodyId", and a choice comes back through
     * onMelodySelected.
     */
    private fun showMelodyDialog(selectedMelodyId: Int) {
        val dialog = MelodySelectDialog()
        val args = Bundle()
        args.putInt("selectedMelodyId", selectedMelodyId)
        dialog.arguments = args
        dialog.setMelodySelectedCallback(this)
        dialog.show(fragmentManager, "melodyDialog")
    }

    /**
     * The current count is passed as "selectedRepeatValue", and a choice comes back through
     * onRepeatSelected.
     */
    private fun showRepeatDialog(selectedRepeatValue: Int) {
        val dialog = RepeatCounterDialogFragment()
        val args = Bundle()
        args.putInt("selectedRepeatValue", selectedRepeatValue)
        dialog.arguments = args
        dialog.setRepeatSelectedCallback(this)
        dialog.show(fragmentManager, "repeatDialog")
    }

    /**
     * Passes the application context, this row's id and the ordinal of NotificationType.CALL to
     * MelodyCommands.
     */
    private fun playPreviewMelody() {
        MelodyCommands.playNotificationPreviewMelody(applicationContext, notificationId, NotificationType.CALL.ordinal)
    }

    private val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            // The selection is the table-qualified _ID column compared to the literal id, for
            // example ending in " = 7" for id 7. It has no selection args and no sort order.
            return CursorLoader(baseContext,
                    CallEntry.CALL_NOTIFICATIONS_JOIN_URI,
                    buildProjection(),
                    DatabaseTables.CALL_NOTIFICATIONS + "." + CallEntry._ID + " = " + notificationId,
                    null, null)
        }

        // Only the first row is read. A null or empty cursor leaves the views blank and the rows
        // without click handlers.
        override fun onLoadFinished(loader: Loader<Cursor>?, cursor: Cursor?) {
            if (cursor != null && cursor.moveToFirst()) {
                val melodyId = cursor.getInt(NotificationColumns.NOTIFICATION_MELODY_ID)
                val repeatCounter = cursor.getInt(NotificationColumns.NOTIFICATION_REPEAT_COUNTER)
                // Flags are stored as ints: exactly 1 means true, and any other value means false.
                val isEnabled = cursor.getInt(NotificationColumns.NOTIFICATION_IS_ENABLED) == 1
                val isRepeatEnabled = cursor.getInt(NotificationColumns.NOTIFICATION_IS_REPEAT_ENABLED) == 1
                val melodyName = cursor.getString(NotificationColumns.NOTIFICATION_MELODY_NAME)
                val contactName = cursor.getString(NotificationColumns.NOTIFICATION_CONTACT_NAME)
                val contactPhotoUri = cursor.getString(NotificationColumns.NOTIFICATION_CONTACT_PHOTO)
                val delayTime = cursor.getInt(NotificationColumns.NOTIFICATION_CONTACT_DELAY_TIME)
                val colorName = cursor.getString(NotificationColumns.NOTIFICATION_COLOR_NAME)
                val colorHex = cursor.getString(NotificationColumns.NOTIFICATION_COLOR_HEX)
                val colorId = cursor.getInt(NotificationColumns.NOTIFICATION_COLOR_ID)

                tvColorName.text = colorName
                // Color.parseColor throws IllegalArgumentException unless the string is a form it
                // accepts, such as "#RRGGBB" or "#AARRGGBB".
                viewCircleColor.setColor(Color.parseColor(colorHex))

                tvTitle.text = contactName
                // Uri.parse turns the stored string into a Uri for setImageURI.
                ivAppIcon.setImageURI(Uri.parse(contactPhotoUri))
                chbGlobalNotification.isChecked = isEnabled
                chbRepeat.isChecked = isRepeatEnabled
                tvMelodyName.text = melodyName
                // A count of 0 shows the no-repeats text; a count of 3 shows "3".
                tvRepeatCounter.text = if (repeatCounter == 0) getString(R.string.text_no_repeats) else repeatCounter.toString()
                // delayTime is substituted into the text_notify_format resource.
                tvNotifyLaterValue.text = String.format(getString(R.string.text_notify_format), delayTime)

                // Each lambda captures the values from this load. A later load replaces the
                // handlers, so the dialogs open with the newest stored values.
                rlColor.setOnClickListener { showComingSoon(colorId) }
                rlMelody.setOnClickListener { showMelodyDialog(melodyId) }
                rlRepeat.setOnClickListener { showRepeatDialog(repeatCounter) }
                rlNotifyLater.setOnClickListener { showDelayDialog(delayTime) }

                tvTest.setOnClickListener { playPreviewMelody() }
            }
        }

        // No cursor is kept in a field, so nothing needs releasing here.
        override fun onLoaderReset(loader: Loader<Cursor>?) {

        }
    }

    /**
     * Writes only the delay column for this row. The screen shows the new value only once the
     * loader delivers it.
     */
    override fun onDelaySelected(delayValue: Int) {
        val values = ContentValues()
        values.put(CallEntry.CONTACT_DELAY_TIME, delayValue)
        contentResolver.update(CallEntry.CONTENT_URI, values, CallEntry._ID + " = " + notificationId, null)
    }

    /**
     * Writes only MELODY_ID for this row, through the same where clause as the other updates.
     */
    override fun onMelodySelected(melodyId: Int) {
        val values = ContentValues()
        values.put(CallEntry.MELODY_ID, melodyId)
        contentResolver.update(CallEntry.CONTENT_URI, values, CallEntry._ID + " = " + notificationId, null)
    }

    /**
     * Writes only REPEAT_COUNTER. A value of 0 is shown as no repeats on the next load.
     */
    override fun onRepeatSelected(repeatValue: Int) {
        val values = ContentValues()
        values.put(CallEntry.REPEAT_COUNTER, repeatValue)
        contentResolver.update(CallEntry.CONTENT_URI, values, CallEntry._ID + " = " + notificationId, null)
    }

    /**
     * Dispatches on the view id. The cases write IS_ENABLED and IS_REPEAT_ENABLED, and other ids
     * do nothing.
     */
    private val checkedChangeListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        val id = button.id
        when (id) {
            R.id.contact_details_chb_global -> {
                val values = ContentValues()
                // ContentValues holds isChecked as a Boolean, while onLoadFinished reads the
                // column back as an int compared with 1.
                values.put(CallEntry.IS_ENABLED, isChecked)
                contentResolver.update(CallEntry.CONTENT_URI, values, CallEntry._ID + " = " + notificationId, null)
            }

            R.id.contact_details_chb_repeat -> {
                val values = ContentValues()
                values.put(CallEntry.IS_REPEAT_ENABLED, isChecked)
                contentResolver.update(CallEntry.CONTENT_URI, values, CallEntry._ID + " = " + notificationId, null)
            }
        }
    }

    // Column indexes of the projection built in buildProjection()
    private object NotificationColumns {
        /**
         * Each value is the position of its column in buildProjection(). For example,
         * NOTIFICATION_COLOR_ID = 10 is the eleventh entry, COLORS._ID. Inserting a column there
         * shifts every later index.
         */
        val NOTIFICATION_MELODY_ID = 0
        val NOTIFICATION_REPEAT_COUNTER = 1
        val NOTIFICATION_IS_ENABLED = 2
        val NOTIFICATION_IS_REPEAT_ENABLED = 3
        val NOTIFICATION_MELODY_NAME = 4
        val NOTIFICATION_CONTACT_NAME = 5
        val NOTIFICATION_CONTACT_PHOTO = 6
        val NOTIFICATION_CONTACT_DELAY_TIME = 7
        val NOTIFICATION_COLOR_NAME = 8
        val NOTIFICATION_COLOR_HEX = 9
        val NOTIFICATION_COLOR_ID = 10
    }
}
