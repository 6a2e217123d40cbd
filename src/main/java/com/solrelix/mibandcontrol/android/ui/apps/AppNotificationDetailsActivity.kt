/*
 * Shows and edits one app's notification settings. The row is picked by the appNotificationId
 * intent extra. A CursorLoader reads a joined row of notification, melody, app and color data, and
 * onLoadFinished fills the views and wires the click handlers. Checkbox toggles and the dialog
 * callbacks each write one column back through the content resolver, matched by _ID. The app icon
 * is animated: a one-shot pre-draw listener moves it over the screen position passed in
 * "viewInfoExtra" and slides it into place, and Up slides it back, then finishes the activity with
 * no window transition.
 */
package com.solrelix.mibandcontrol.android.ui.apps

import android.animation.Animator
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
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.DatabaseHelper
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.player.MelodyCommands
import com.solrelix.mibandcontrol.android.ui.notifications.MelodySelectDialog
import com.solrelix.mibandcontrol.android.ui.notifications.RepeatCounterDialogFragment
import com.solrelix.mibandcontrol.android.ui.widget.CircleView
import com.solrelix.mibandcontrol.android.util.AppUtils

/**
 * Implements both dialog listener interfaces so MelodySelectDialog and RepeatCounterDialogFragment
 * can hand their choice back to this activity through the callbacks set in showMelodyDialog and
 * showRepeatDialog.
 */
class AppNotificationDetailsActivity : AppCompatActivity(), MelodySelectDialog.OnMelodySelectedListener,
    RepeatCounterDialogFragment.OnRepeatSelectedListener {

    private lateinit var tvTitle: TextView
    private lateinit var tvRepeatCounter: TextView
    private lateinit var tvMelodyName: TextView
    private lateinit var chbGlobalNotification: CheckBox
    private lateinit var chbRepeat: CheckBox

    private lateinit var ivAppIcon: ImageView
    private lateinit var rlColor: RelativeLayout
    private lateinit var rlMelody: RelativeLayout
    private lateinit var rlRepeat: RelativeLayout

    private lateinit var tvColorName: TextView
    private lateinit var circleViewColor: CircleView



    private var isEdit: Boolean = false
    /**
     * Row _ID used by the loader selection and by every update; it is 0 when the extra is absent.
     */
    private var appNotificationId: Int = 0
    private var viewInfo: Bundle? = null

    /**
     * Screen coordinates of the icon the slide starts from, read from viewInfo; they stay 0 when
     * that bundle is missing, so the icon then starts from the screen's top-left corner.
     */
    private var left = 0
    private var top = 0
    private var width = 0
    private var height = 0

    /**
     * Translation from the icon's laid-out position to the start position, kept so animateIconBack
     * returns to the same spot it came from.
     */
    private var offsetX = 0
    private var offsetY = 0
    /**
     * Filled from the package column of the loaded row.
     */
    private var appPackage: String? = null
    private lateinit var tvTest: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_notification_details)

        // Extras are read before bindViews and initLoader, because the loader selection is built
        // from appNotificationId.
        intent.run {
            isEdit = getBooleanExtra("isEdit", false)
            appNotificationId = getIntExtra("appNotificationId", 0)
            viewInfo = getParcelableExtra("viewInfoExtra")

            viewInfo?.run {
                left = getInt("left")
                top = getInt("top")
                width = getInt("width")
                height = getInt("height")
            }

        }

        // Views must be bound before the pre-draw listener and the loader are set up, since both
        // touch lateinit view fields.
        bindViews()
        // The icon starts over the tapped row's icon and moves to its place after layout.
        ivAppIcon.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        setupToolbar()
        // Loader id 0 with no args; the selection is taken from the field set above.
        loaderManager.initLoader(0, null, loaderCallbacks)


    }

    private fun positionIconAtStart() {
        // Compute start position of thumbnail
        val location = IntArray(2)
        ivAppIcon.getLocationOnScreen(location)
        // Example: tapped icon at left=40, top=300 and laid-out icon at (200, 120) gives offsets
        // (-160, 180), which puts the icon over the tapped one.
        offsetX = left - location[0]
        offsetY = top - location[1]
        // Position thumbnail at starting position
        ivAppIcon.setTranslationX(offsetX.toFloat())
        ivAppIcon.setTranslationY(offsetY.toFloat())
    }

    /**
     * Animates translation back to (0, 0), the layout position, linearly with the animator's
     * default duration.
     */
    private fun animateIconToPlace(){
        val iconAnimator = ivAppIcon.animate()
        iconAnimator.setInterpolator(LinearInterpolator())
        iconAnimator.translationX(0f)
        iconAnimator.translationY(0f)
        iconAnimator.start()
    }


    /**
     * Reverse of animateIconToPlace; animatorListener finishes the activity when the slide ends.
     */
    private fun animateIconBack(){
        val iconAnimator = ivAppIcon.animate()
        iconAnimator.setInterpolator(LinearInterpolator())
        iconAnimator.translationX(offsetX.toFloat())
        iconAnimator.translationY(offsetY.toFloat())
        iconAnimator.setListener(animatorListener)
        iconAnimator.start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up consumes the event and leaves finishing to the end of the reverse animation; the
            // inner return exits the function directly.
            android.R.id.home -> {
                animateIconBack()
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun bindViews() {
        tvTitle = findViewById(R.id.app_details_tv_title) as TextView
        tvRepeatCounter = findViewById(R.id.app_details_tv_repeat_counter) as TextView
        tvMelodyName = findViewById(R.id.app_details_tv_melody_name) as TextView
        chbGlobalNotification = findViewById(R.id.app_details_chb_global) as CheckBox
        chbRepeat = findViewById(R.id.app_details_chb_repeat) as CheckBox
        ivAppIcon = findViewById(R.id.app_details_iv_app_icon) as ImageView
        rlColor = findViewById(R.id.app_details_rl_color) as RelativeLayout
        rlMelody = findViewById(R.id.app_details_rl_melody) as RelativeLayout
        rlRepeat = findViewById(R.id.app_details_rl_repeat) as RelativeLayout
        tvTest = findViewById(R.id.app_details_tv_test) as TextView
        tvColorName = findViewById(R.id.app_details_tv_color_name) as TextView
        circleViewColor = findViewById(R.id.app_details_color_view) as CircleView

        // Both checkboxes share one listener, which branches on the view id.
        chbGlobalNotification.setOnCheckedChangeListener(checkedChangeListener)
        chbRepeat.setOnCheckedChangeListener(checkedChangeListener)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.app_details_toolbar) as Toolbar)
        // Title text is hidden; the Up arrow is shown and handled in onOptionsItemSelected.
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun onColorClicked(colorId: Int) {
        AppUtils.showComingSoonToast(this)
    }

    /**
     * The current melody id goes in under "selectedMelodyId"; the choice comes back through
     * onMelodySelected.
     */
    private fun showMelodyDialog(melodyId: Int) {
        val dialog = MelodySelectDialog()
        val bundle = Bundle()
        bundle.putInt("selectedMelodyId", melodyId)
        dialog.arguments = bundle
        dialog.setMelodySelectedCallback(this)
        dialog.show(fragmentManager, "melodyDialog")
    }

    /**
     * The current repeat count goes in under "selectedRepeatValue"; the choice comes back through
     * onRepeatSelected.
     */
    private fun showRepeatDialog(repeatValue: Int) {
        val dialog = RepeatCounterDialogFragment()
        val bundle = Bundle()
        bundle.putInt("selectedRepeatValue", repeatValue)
        dialog.arguments = bundle
        dialog.setRepeatSelectedCallback(this)
        dialog.show(fragmentManager, "repeatDialog")
    }


    /**
     * Writes MELODY_ID for this row only. The views are not touched here; they change only if the
     * loader delivers a new cursor.
     */
    override fun onMelodySelected(melodyId: Int) {
        val contentValues = ContentValues()
        contentValues.put(MiBandContract.AppNotificationsTable.MELODY_ID, melodyId)

        contentResolver.update(
            MiBandContract.AppNotificationsTable.CONTENT_URI,
            contentValues,
            MiBandContract.AppNotificationsTable._ID + " = " + appNotificationId,
            null
        )
    }

    /**
     * Writes REPEAT_COUNTER for this row only, on the same terms as onMelodySelected.
     */
    override fun onRepeatSelected(repeatCounter: Int) {
        val contentValues = ContentValues()
        contentValues.put(MiBandContract.AppNotificationsTable.REPEAT_COUNTER, repeatCounter)

        contentResolver.update(
            MiBandContract.AppNotificationsTable.CONTENT_URI,
            contentValues,
            MiBandContract.AppNotificationsTable._ID + " = " + appNotificationId,
            null
        )
    }

    private val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            // The _ID is qualified with the table name because several joined tables have an _ID
            // column; the id is quoted, so id 5 yields "... = '5'".
            val selection = DatabaseHelper.DatabaseTables.APP_NOTIFICATIONS + "." + MiBandContract.AppNotificationsTable._ID + "  = '" + appNotificationId + "'"
            return CursorLoader(
                baseContext,
                MiBandContract.AppNotificationsTable.APP_NOTIFICATIONS_JOIN_URI,
                projection(),
                selection,
                null,
                null
            )
        }

        override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
            // With no cursor or an empty result, the views keep their layout defaults and no click
            // handlers are set; only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                val melodyId = cursor.getInt(NotificationColumnIndices.NOTIFICATION_MELODY_ID)
                val repeatCounter = cursor.getInt(NotificationColumnIndices.NOTIFICATION_REPEAT_COUNTER)
                // Flags are true only when the stored value is exactly 1.
                val isEnabled = cursor.getInt(NotificationColumnIndices.NOTIFICATION_IS_ENABLED) == 1
                val isRepeatEnabled = cursor.getInt(NotificationColumnIndices.NOTIFICATION_IS_REPEAT_ENABLED) == 1
                val melodyName = cursor.getString(NotificationColumnIndices.NOTIFICATION_MELODY_NAME)
                val appName = cursor.getString(NotificationColumnIndices.NOTIFICATION_APP_NAME)
                val appIcon = cursor.getString(NotificationColumnIndices.NOTIFICATION_APP_ICON)
                val appColorName = cursor.getString(NotificationColumnIndices.NOTIFICATION_APP_COLOR_NAME)
                val appColorHex = cursor.getString(NotificationColumnIndices.NOTIFICATION_APP_COLOR_HEX)
                val colorId = cursor.getInt(NotificationColumnIndices.NOTIFICATION_APP_COLOR_ID)
                appPackage = cursor.getString(NotificationColumnIndices.NOTIFICATION_APP_PACKAGE)



                tvTitle.text = appName
                ivAppIcon.setImageURI(Uri.parse(appIcon))

                // Setting isChecked fires checkedChangeListener when the value differs from the
                // box's current state, which writes the same value back to the row.
                chbGlobalNotification.isChecked = isEnabled
                chbRepeat.isChecked = isRepeatEnabled

                tvMelodyName.text = melodyName
                tvColorName.text = appColorName
                // Color.parseColor throws if the stored hex is not a format it accepts, such as
                // "#RRGGBB".
                val colorInt= Color.parseColor(appColorHex)
                circleViewColor.setColor(colorInt)

                // 0 shows the no-repeats text; 3 shows "3".
                tvRepeatCounter.text = if (repeatCounter == 0) {
                    getString(R.string.text_no_repeats)
                } else {
                    repeatCounter.toString()
                }

                // The handlers capture this load's values, so the dialogs open with the values
                // from the most recent cursor, not edits made since then.
                rlColor.setOnClickListener {
                    onColorClicked(colorId)
                }
                rlMelody.setOnClickListener {
                    showMelodyDialog(melodyId)
                }
                rlRepeat.setOnClickListener {
                    showRepeatDialog(repeatCounter)
                }


                tvTest.setOnClickListener {
                    playPreview()
                }

            }
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {

        }
    }

    /**
     * Sends the ordinal of NotificationType.APPLICATION, so reordering that enum's constants
     * changes the value passed.
     */
    private fun playPreview() {
        MelodyCommands.playNotificationPreviewMelody(
            applicationContext,
            appNotificationId,
            NotificationType.APPLICATION.ordinal
        )
    }


    /**
     * Each branch writes the box's new Boolean into its column for this row; onLoadFinished reads
     * it back by comparing with 1.
     */
    private val checkedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        when (buttonView!!.id) {
            R.id.app_details_chb_global -> {
                val contentValues = ContentValues()
                contentValues.put(MiBandContract.AppNotificationsTable.IS_ENABLED, isChecked)

                contentResolver.update(
                    MiBandContract.AppNotificationsTable.CONTENT_URI,
                    contentValues,
                    MiBandContract.AppNotificationsTable._ID + " = " + appNotificationId,
                    null
                )
            }
            R.id.app_details_chb_repeat -> {
                val contentValues = ContentValues()
                contentValues.put(MiBandContract.AppNotificationsTable.IS_REPEAT_ENABLED, isChecked)

                contentResolver.update(
                    MiBandContract.AppNotificationsTable.CONTENT_URI,
                    contentValues,
                    MiBandContract.AppNotificationsTable._ID + " = " + appNotificationId,
                    null
                )
            }
        }
    }



    /**
     * Entries are table-qualified because of the join, and their order must match
     * NotificationColumnIndices: inserting or moving a column here means renumbering that object.
     */
    private fun projection(): Array<String> {
        return arrayOf(
            DatabaseHelper.DatabaseTables.APP_NOTIFICATIONS + "." + MiBandContract.AppNotificationsTable.MELODY_ID,
            DatabaseHelper.DatabaseTables.APP_NOTIFICATIONS + "." + MiBandContract.AppNotificationsTable.REPEAT_COUNTER,
            DatabaseHelper.DatabaseTables.APP_NOTIFICATIONS + "." + MiBandContract.AppNotificationsTable.IS_ENABLED,
            DatabaseHelper.DatabaseTables.APP_NOTIFICATIONS + "." + MiBandContract.AppNotificationsTable.IS_REPEAT_ENABLED,
            DatabaseHelper.DatabaseTables.APP_NOTIFICATIONS + "." + MiBandContract.AppNotificationsTable.APP_PACKAGE,

            DatabaseHelper.DatabaseTables.MELODY + "." + MiBandContract.MelodyTable.NAME,

            DatabaseHelper.DatabaseTables.APPS + "." + MiBandContract.AppsTable.NAME,
            DatabaseHelper.DatabaseTables.APPS + "." + MiBandContract.AppsTable.ICON_PATH,

            DatabaseHelper.DatabaseTables.COLORS + "." + MiBandContract.ColorsTable.COLOR_NAME,
            DatabaseHelper.DatabaseTables.COLORS + "." + MiBandContract.ColorsTable.COLOR_HEX,
            DatabaseHelper.DatabaseTables.COLORS + "." + MiBandContract.ColorsTable._ID
        )
    }

    /**
     * Cursor positions for the array built by projection(); index 0 is MELODY_ID and index 10 is
     * the color _ID.
     */
    private object NotificationColumnIndices {
        val NOTIFICATION_MELODY_ID = 0
        val NOTIFICATION_REPEAT_COUNTER = 1
        val NOTIFICATION_IS_ENABLED = 2
        val NOTIFICATION_IS_REPEAT_ENABLED = 3
        val NOTIFICATION_APP_PACKAGE = 4
        val NOTIFICATION_MELODY_NAME = 5
        val NOTIFICATION_APP_NAME = 6
        val NOTIFICATION_APP_ICON = 7
        val NOTIFICATION_APP_COLOR_NAME = 8
        val NOTIFICATION_APP_COLOR_HEX = 9
        val NOTIFICATION_APP_COLOR_ID = 10
    }

    private val preDrawListener = object : ViewTreeObserver.OnPreDrawListener {

        // Removes itself first so it runs once. At pre-draw, layout is done, so
        // getLocationOnScreen gives the final position, and returning true lets this frame draw
        // with the start translation already applied.
        override fun onPreDraw(): Boolean {
            ivAppIcon.viewTreeObserver.removeOnPreDrawListener(this)
            positionIconAtStart()
            animateIconToPlace()
            return true
        }
    }

    private val animatorListener = object :Animator.AnimatorListener{
        override fun onAnimationRepeat(animation: Animator?) {
        }

        override fun onAnimationEnd(animation: Animator?) {
            // Passing 0, 0 to overridePendingTransition after finish suppresses the default exit
            // animation, because the icon slide already serves as the transition.
            finish()
            overridePendingTransition(0,0)
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationStart(animation: Animator?) {
        }
    }
}
