/*
 * Lists per-app notification settings from a cursor over the app notifications table, and fetches
 * each app's name, category and icon with a separate apps-table query on every bind. A tap reports
 * the row id and the icon's screen bounds. The checkbox writes IS_ENABLED straight back through
 * the content resolver. A long press toggles the row in a set of parallel selection lists, flips
 * the icon to a checkmark and reports the lists to the long-click listener. startToAnimate decides
 * whether a bind animates a selection change or sets alphas directly: toggleSelection turns it on
 * and swapData turns it off.
 */
package com.solrelix.mibandcontrol.android.ui.notifications

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract

class NotificationsAdapter(
        private val context: Context,
        val onNotificationClickListener: OnNotificationClickListener,
        private val onNotificationLongClickListener: OnNotificationLongClickListener) : RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder>() {


    private var cursor: Cursor? = null
    /**
     * Stays true from a long press until the next swapData, so binds after a data reload show
     * selection without replaying the flips.
     */
    private var startToAnimate = false

    /**
     * Holds ids of selected rows; an id is never in both this list and unselectedIds.
     */
    private val selectedIds = ArrayList<Int>()
    /**
     * Toggled separately from the ids and keyed by the position stored at bind time.
     */
    private val selectedPositions = ArrayList<Int>()
    // Package names are kept wrapped in single quotes
    private val selectedPackages = ArrayList<String>()
    /**
     * Ids that were deselected, so their next bind restores the normal background and icon.
     */
    private val unselectedIds = ArrayList<Int>()

    /**
     * The selection lists are kept, so rows whose ids are still selected show the checkmark in the
     * new data.
     */
    fun swapData(cursor: Cursor) {
        this.cursor = cursor
        startToAnimate = false
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return if (cursor == null) 0 else cursor!!.count
    }

    /**
     * Does not notify; rows rebound afterwards fall back to the unselected look that bindAppInfo
     * sets.
     */
    fun clearLists() {
        selectedIds.clear()
        selectedPositions.clear()
        selectedPackages.clear()
        unselectedIds.clear()
    }

    fun setStartToAnimate(startToAnimate: Boolean) {
        this.startToAnimate = startToAnimate
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.list_item_notifications, viewGroup, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: NotificationViewHolder, position: Int) {
        if (cursor == null || cursor!!.count == 0) return

        // A position outside the cursor leaves the view as it is.
        if (!cursor!!.moveToPosition(position)) return

        val id = cursor!!.getInt(cursor!!.getColumnIndex(MiBandContract.AppNotificationsTable._ID))
        val packageName = cursor!!.getString(cursor!!.getColumnIndex(MiBandContract.AppNotificationsTable.APP_PACKAGE))
        // Only a stored 1 counts as enabled; any other value leaves the box unchecked.
        val isEnabled = cursor!!.getInt(cursor!!.getColumnIndex(MiBandContract.AppNotificationsTable.IS_ENABLED)) == 1

        // Must run before the selection blocks because it resets alpha, rotation and background to
        // the unselected look, which those blocks then override.
        bindAppInfo(packageName, viewHolder)

        viewHolder.mainView.setOnClickListener {
            // The location is measured when the click happens, so the bounds follow the current
            // scroll.
            onNotificationClickListener.onNotificationClick(id, getViewLocation(viewHolder.ivIcon))
        }

        viewHolder.chbEnabled.isChecked = isEnabled
        viewHolder.mainView.setOnLongClickListener { view -> toggleSelection(view) }

        // These tags let toggleSelection get the row's id, position and package from the pressed
        // view alone.
        viewHolder.mainView.setTag(R.id.tag_id, id)
        viewHolder.mainView.setTag(R.id.tag_position, position)
        viewHolder.mainView.setTag(R.id.tag_app_package, packageName)

        if (!selectedIds.isEmpty() && selectedIds.contains(id)) {
            viewHolder.mainView.background = ContextCompat.getDrawable(context, R.drawable.bg_grey_rounded)
            if (startToAnimate) {
                // One set of animators is shared by the adapter, so each start moves them onto
                // this row's views.
                flipLeftOut.setTarget(viewHolder.ivIcon)
                flipLeftIn.setTarget(viewHolder.ivCheckmark)
                flipLeftOut.start()
                flipLeftIn.start()
            } else {
                viewHolder.ivIcon.alpha = 0.0f
                viewHolder.ivCheckmark.alpha = 1.0f
            }
        }

        // Deselected rows either flip back or, without animation, show the icon and hide the
        // checkmark.
        if (!unselectedIds.isEmpty() && unselectedIds.contains(id)) {
            viewHolder.mainView.background = ContextCompat.getDrawable(context, R.drawable.selector_white_list_item_rounded)
            if (startToAnimate) {
                flipRightIn.setTarget(viewHolder.ivIcon)
                flipRightOut.setTarget(viewHolder.ivCheckmark)
                flipRightIn.start()
                flipRightOut.start()
            } else {
                viewHolder.ivIcon.alpha = 1.0f
                viewHolder.ivCheckmark.alpha = 0.0f
            }
        }

        // The click has already toggled the checkbox, so its state is the new value.
        viewHolder.chbEnabled.setOnClickListener { updateEnabled(id, viewHolder.chbEnabled.isChecked) }

    }

    /**
     * Assigned once in the init block below from animator resources.
     */
    private val flipLeftIn: Animator
    private val flipLeftOut: Animator
    private val flipRightIn: Animator
    private val flipRightOut: Animator

    init {
        this.flipLeftIn = AnimatorInflater.loadAnimator(context, R.animator.flip_left_in)
        this.flipLeftOut = AnimatorInflater.loadAnimator(context, R.animator.flip_left_out)
        this.flipRightIn = AnimatorInflater.loadAnimator(context, R.animator.flip_right_in)
        this.flipRightOut = AnimatorInflater.loadAnimator(context, R.animator.flip_right_out)
    }

    /**
     * Rotation in degrees that bindAppInfo checks to undo a finished flip.
     */
    private val flipAngle = 180f

    /**
     * Builds the selection by wrapping packageName in single quotes. If no app row matches, the
     * method returns and leaves the view's name, icon and background as they were.
     */
    private fun bindAppInfo(packageName: String, viewHolder: NotificationViewHolder) {
        val selection = MiBandContract.AppsTable.PACKAGE_NAME + " = '" + packageName + "'"
        val cursor = context.contentResolver.query(MiBandContract.AppsTable.CONTENT_URI, null,
                selection, null, null)
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close()
                return
            }
            val name = cursor.getString(cursor.getColumnIndex(MiBandContract.AppsTable.NAME))
            val category = cursor.getString(cursor.getColumnIndex(MiBandContract.AppsTable.CATEGORY))
            val iconPath = cursor.getString(cursor.getColumnIndex(MiBandContract.AppsTable.ICON_PATH))

            cursor.close()

            viewHolder.tvName.text = name
            viewHolder.tvCategory.text = category
            viewHolder.ivIcon.setImageURI(Uri.parse(iconPath))

            // A reused view left at flipAngle by an earlier flip is turned back to 0 so it starts
            // unrotated.
            if (viewHolder.ivIcon.rotationY == flipAngle) {
                viewHolder.ivIcon.rotationY = 0f
            }
            viewHolder.ivIcon.alpha = 1.0f
            viewHolder.ivCheckmark.alpha = 0.0f
            viewHolder.mainView.background = ContextCompat.getDrawable(context, R.drawable.selector_white_list_item_rounded)
        }
    }

    /**
     * Toggles the row in all three selection lists and reports them. Example: a long press on id 7
     * at position 2 with package a.b gives ids [7], positions [2], packages ['a.b']. A second
     * press empties all three and adds 7 to unselectedIds.
     */
    private fun toggleSelection(view: View): Boolean {
        val position = view.getTag(R.id.tag_position) as Int
        val id = view.getTag(R.id.tag_id) as Int
        val packageName = view.getTag(R.id.tag_app_package) as String
        if (selectedIds.contains(id)) {
            // The boxed value makes the list remove by element rather than by index.
            selectedIds.remove(Integer.valueOf(id))
            unselectedIds.add(id)
        } else {
            selectedIds.add(id)
            unselectedIds.remove(Integer.valueOf(id))
        }
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(Integer.valueOf(position))
        } else {
            selectedPositions.add(position)
        }
        val sb = StringBuilder(packageName)
        // sb.length is read after the first insert, so the closing quote lands at the end: a.b
        // becomes 'a.b'.
        sb.insert(0, "'").insert(sb.length, "'")
        if (selectedPackages.contains(sb.toString())) {
            selectedPackages.remove(sb.toString())
        } else {
            selectedPackages.add(sb.toString())
        }
        // The next bind of this row animates instead of jumping.
        startToAnimate = true
        // Only the pressed row rebinds.
        notifyItemChanged(position)
        // The listener receives the adapter's own lists, so later toggles change what it holds.
        // Returning true consumes the long press so no click fires with it.
        onNotificationLongClickListener.onNotificationLongClick(selectedIds, selectedPositions, selectedPackages)
        return true
    }

    /**
     * Updates only the row whose _ID equals id and does not rebind the list; the checkbox already
     * shows the new state.
     */
    private fun updateEnabled(id: Int, isEnabled: Boolean) {
        val selection = MiBandContract.AppNotificationsTable._ID + " = " + id
        val contentValues = ContentValues()
        contentValues.put(MiBandContract.AppNotificationsTable.IS_ENABLED, isEnabled)
        context.contentResolver.update(MiBandContract.AppNotificationsTable.CONTENT_URI,
                contentValues, selection, null)
    }

    /**
     * Returns the view's screen position and size in pixels. Example: an icon drawn at (40, 300)
     * that is 48 by 48 gives left 40, top 300, width 48, height 48.
     */
    private fun getViewLocation(view: View): Bundle {
        val locationOnScreen = IntArray(2)
        view.getLocationOnScreen(locationOnScreen)
        val returnBundle = Bundle()
        val width = view.width
        val height = view.height
        returnBundle.putInt("left", locationOnScreen[0])
        returnBundle.putInt("top", locationOnScreen[1])
        returnBundle.putInt("width", width)
        returnBundle.putInt("height", height)
        return returnBundle
    }

    /**
     * Looks up the row's views once; every lateinit field is assigned in init.
     */
    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var mainView: View
        lateinit var ivIcon: ImageView
        lateinit var ivCheckmark: ImageView
        lateinit var tvName: TextView
        lateinit var tvCategory: TextView
        lateinit var chbEnabled: CheckBox

        init {
            mainView = itemView
            ivIcon = itemView.findViewById<View>(R.id.notifications_item_iv_icon) as ImageView
            ivCheckmark = itemView.findViewById<View>(R.id.notifications_item_iv_checkmark) as ImageView
            tvName = itemView.findViewById<View>(R.id.notifications_item_tv_name) as TextView
            tvCategory = itemView.findViewById<View>(R.id.notifications_item_tv_category) as TextView
            chbEnabled = itemView.findViewById<View>(R.id.notification_item_chb_enabled) as CheckBox
        }
    }

    interface OnNotificationClickListener {
        fun onNotificationClick(id: Int, animationBundle: Bundle)
    }

    interface OnNotificationLongClickListener {
        /**
         * The adapter ignores the returned Boolean.
         */
        fun onNotificationLongClick(selectedIds: ArrayList<Int>, selectedPositions: ArrayList<Int>, selectedPackages: ArrayList<String>): Boolean
    }
}
