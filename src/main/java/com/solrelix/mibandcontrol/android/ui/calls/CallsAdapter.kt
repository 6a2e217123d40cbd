/*
 * Shows call-notification rows from a cursor, one per contact, each with a name, a circle-cropped
 * avatar loaded through Glide, and a checkbox that writes the contact's enabled flag back through
 * the content resolver. A long click toggles a row in a selection kept both by id and by position,
 * flips the avatar to a checkmark with shared animators, and hands the selection to the long-click
 * listener. swapData supplies new rows and turns animation off, so later binds show the selection
 * state without flipping. Each row's background depends on whether it is the only, first, middle
 * or last item.
 */
package com.solrelix.mibandcontrol.android.ui.calls

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.ui.CropCircleTransformation

class CallsAdapter(
        private val context: Context,
        val onContactClickListener: OnContactClickListener,
        private val onCallLongClickListener: OnCallLongClickListener
) : RecyclerView.Adapter<CallsAdapter.CallViewHolder>() {

    /**
     * A null cursor makes getItemCount return 0, so nothing is bound.
     */
    private var cursor: Cursor? = null
    /**
     * Set in onBindViewHolder just before setAnimationAndBackgroundToMainView reads it, so it acts
     * as a hidden argument and that order must be kept.
     */
    private var currentContactId: Int = 0
    /**
     * Each toggle moves an id between this list and unselectedIds, so an id is never in both. Ids
     * stay in unselectedIds until clearLists, so the flip back can play when the row is bound
     * again.
     */
    private val selectedIds = ArrayList<Int>()
    /**
     * Positions are tracked apart from ids and are never adjusted when swapData replaces the rows.
     */
    private val selectedPositions = ArrayList<Int>()
    private val unselectedIds = ArrayList<Int>()

    /**
     * All rows share these four animators, and setTarget moves them onto whichever row was bound
     * last with animation on.
     */
    private val flipLeftInAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.flip_left_in)
    private val flipLeftOutAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.flip_left_out)
    private val flipRightInAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.flip_right_in)
    private val flipRightOutAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.flip_right_out)
    /**
     * A flip can leave the avatar at this rotationY, and onBindViewHolder checks for it to reset
     * recycled views.
     */
    private val flipRotation: Float = 180f

    interface OnContactClickListener {
        fun onContactClick(contactId: Int)
    }

    interface OnCallLongClickListener {
        /**
         * The listener gets the adapter's own lists, so later toggles and clearLists change what
         * it holds.
         */
        fun onContactLongClick(selectedIds: ArrayList<Int>, selectedPositions: ArrayList<Int>): Boolean
    }

    fun swapData(cursor: Cursor?) {
        this.cursor = cursor
        startToAnimate = false
        notifyDataSetChanged()
    }

    /**
     * Set to true by toggleSelection and back to false by swapData or setStartToAnimate(false),
     * which decides whether bound rows flip or jump straight to their final state.
     */
    private var startToAnimate: Boolean = false

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CallViewHolder {
        val layoutInflater = context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.list_item_calls, viewGroup, false)

        return CallViewHolder(view)
    }

    /**
     * No rows are notified, so any row still showing a checkmark keeps it until it is bound again.
     */
    fun clearLists() {
        selectedIds.clear()
        selectedPositions.clear()
        unselectedIds.clear()
    }

    override fun onBindViewHolder(viewHolder: CallViewHolder, position: Int) {
        val cursor = this.cursor
        // With an empty cursor the holder is left exactly as it was recycled.
        if (cursor != null && cursor.count != 0) {
            cursor.moveToPosition(position)
            val id = cursor.getInt(cursor.getColumnIndex(MiBandContract.CallNotificationsTable._ID))
            val contactName = cursor.getString(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.CONTACT_NAME))
            val photoUri = cursor.getString(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.CONTACT_PHOTO_URI))
            // The flag is stored as an integer, and only 1 counts as enabled.
            val enabled = cursor.getInt(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.IS_ENABLED)) == 1

            currentContactId = id
            viewHolder.tvName.text = contactName
            viewHolder.chbEnabled.isChecked = enabled

            val bitmapPool = Glide.get(context).bitmapPool
            val transformation = CropCircleTransformation(bitmapPool)

            Glide.with(context).load(photoUri)
                    .placeholder(R.drawable.ic_placeholder_contact)
                    .bitmapTransform(transformation)
                    .into(viewHolder.ivAvatar)

            // A recycled view may still be turned by an earlier flip, so rotation and alpha are
            // reset before this row's selection state is applied.
            if (viewHolder.ivAvatar.rotationY == flipRotation) viewHolder.ivAvatar.rotationY = 0f
            viewHolder.ivAvatar.alpha = 1f
            viewHolder.ivCheckmark.alpha = 0f

            viewHolder.mainView.setOnClickListener { onContactClickListener.onContactClick(id) }
            viewHolder.mainView.setOnLongClickListener { toggleSelection(it) }
            // The click has already toggled the checkbox, so its state is the new value.
            viewHolder.chbEnabled.setOnClickListener { setContactEnabled(id, viewHolder.chbEnabled.isChecked) }

            // toggleSelection reads the id and position back from these tags on the long-clicked
            // view.
            viewHolder.mainView.setTag(R.id.tag_id, currentContactId)
            viewHolder.mainView.setTag(R.id.tag_position, position)

            // Exactly one branch matches each row. With 3 items, position 0 gets the rounded top,
            // 1 the plain middle and 2 the rounded bottom. A single item gets rounded corners on
            // both ends.
            if (itemCount == 1)
                setAnimationAndBackgroundToMainView(R.drawable.selector_white_list_item_rounded, R.drawable.bg_grey_rounded, viewHolder)
            if (itemCount > 1 && position == 0)
                setAnimationAndBackgroundToMainView(R.drawable.selector_item_notification_control_rounded_top, R.drawable.bg_grey_rounded_top, viewHolder)
            if (itemCount > 2 && position > 0 && position < itemCount - 1)
                setAnimationAndBackgroundToMainView(R.drawable.selector_item_notification_control, R.drawable.bg_grey, viewHolder)
            if (itemCount > 1 && position > 0 && position == itemCount - 1)
                setAnimationAndBackgroundToMainView(R.drawable.selector_white_list_item_rounded_bottom, R.drawable.bg_grey_rounded_bottom, viewHolder)
        }
    }

    fun setStartToAnimate(startToAnimate: Boolean) {
        this.startToAnimate = startToAnimate
    }

    /**
     * The normal background is always set first so a recycled view drops any selected background,
     * and the branches below replace it only for ids in one of the lists.
     */
    fun setAnimationAndBackgroundToMainView(normalBackground: Int, selectedBackground: Int, viewHolder: CallViewHolder) {
        viewHolder.mainView.background = ContextCompat.getDrawable(context, normalBackground)
        if (!selectedIds.isEmpty() && selectedIds.contains(currentContactId)) {
            viewHolder.mainView.background = ContextCompat.getDrawable(context, selectedBackground)
            if (startToAnimate) {
                flipLeftOutAnimator.setTarget(viewHolder.ivAvatar)
                flipLeftInAnimator.setTarget(viewHolder.ivCheckmark)
                flipLeftOutAnimator.start()
                flipLeftInAnimator.start()
            } else {
                viewHolder.ivAvatar.alpha = 0f
                viewHolder.ivCheckmark.alpha = 1f
            }
        }
        // Only ids deselected since the last clearLists reach this branch, and with animation on
        // it plays the reverse flip from checkmark back to avatar.
        if (!unselectedIds.isEmpty() && unselectedIds.contains(currentContactId)) {
            viewHolder.mainView.background = ContextCompat.getDrawable(context, normalBackground)
            if (startToAnimate) {
                flipRightInAnimator.setTarget(viewHolder.ivAvatar)
                flipRightOutAnimator.setTarget(viewHolder.ivCheckmark)
                flipRightInAnimator.start()
                flipRightOutAnimator.start()
            } else {
                viewHolder.ivAvatar.alpha = 1f
                viewHolder.ivCheckmark.alpha = 0f
            }
        }
    }

    override fun getItemCount(): Int {
        return cursor?.count ?: 0
    }

    class CallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mainView = itemView
        val tvName: TextView = itemView.findViewById(R.id.list_item_calls_tv_name) as TextView
        val ivAvatar: ImageView = itemView.findViewById(R.id.list_item_calls_iv_icon) as ImageView
        val ivCheckmark: ImageView = itemView.findViewById(R.id.list_item_calls_iv_checkmark) as ImageView
        val chbEnabled: CheckBox = itemView.findViewById(R.id.list_item_calls_chb_enabled) as CheckBox
    }

    /**
     * Example: long-clicking id 7 at position 2 with nothing selected adds 7 and 2. Long-clicking
     * it again removes both and puts 7 in unselectedIds.
     */
    private fun toggleSelection(view: View): Boolean {
        val id = view.getTag(R.id.tag_id) as Int
        val position = view.getTag(R.id.tag_position) as Int
        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
            unselectedIds.add(id)
        } else {
            selectedIds.add(id)
            unselectedIds.remove(id)
        }
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position)
        } else {
            selectedPositions.add(position)
        }
        // This must be set before notifyItemChanged so the rebind of this row animates rather than
        // jumping to its final state.
        startToAnimate = true

        notifyItemChanged(position)
        onCallLongClickListener.onContactLongClick(selectedIds, selectedPositions)
        return true
    }

    private fun setContactEnabled(id: Int, enabled: Boolean) {
        // The row is matched by its _ID, and the id goes straight into the selection string.
        val where = MiBandContract.CallNotificationsTable._ID + " = " + id
        val values = ContentValues()
        values.put(MiBandContract.CallNotificationsTable.IS_ENABLED, enabled)
        context.contentResolver.update(MiBandContract.CallNotificationsTable.CONTENT_URI, values, where, null)
    }

}
