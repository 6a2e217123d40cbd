/*
 * Shows the rows of a history cursor in a RecyclerView and binds each row as an app notification
 * or a call entry, chosen by its stored type column. swapData replaces the shared cursor and
 * redraws the whole list. getItemCount and onBindViewHolder both read that cursor. Each bind first
 * moves the cursor to the requested position, and the two bind helpers then read columns from that
 * row. A click on a row reports the row's notification id and type to the listener given at
 * construction.
 */
package com.solrelix.mibandcontrol.android.ui.history

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.util.TimeUtils
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.ui.CropCircleTransformation

class HistoryAdapter(private val context: Context, val onHistoryClickListener: OnHistoryClickListener) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
    /**
     * Shared by every bind. It stays null until swapData is called, and a null cursor gives an
     * empty list.
     */
    private var cursor: Cursor? = null

    /**
     * The previous cursor is not closed here; the reference is replaced and the whole list is
     * redrawn. Passing null empties the list.
     */
    public fun swapData(cursor: Cursor?) {
        this.cursor = cursor
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // A null cursor counts as 0 rows, so RecyclerView asks for no bindings.
        return cursor?.getCount() ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): HistoryAdapter.ViewHolder {
        // The inflater is passed the parent with attachToRoot set to false, so the row gets the
        // parent's layout params and RecyclerView attaches it itself.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemLayout = R.layout.list_item_history
        val view = inflater.inflate(itemLayout, parent, false)

        return HistoryAdapter.ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val cursor = this.cursor

        // This guard keeps the cursor from being moved or read when there is nothing to show.
        if (cursor == null || cursor.getCount() == 0) {
            return
        }

        // The helpers below read columns without moving the cursor, so they depend on this call
        // having set the row.
        cursor.moveToPosition(position)

        // The type is stored as an enum ordinal. Only the APPLICATION and CALL ordinals are bound
        // below, and reordering NotificationType would change which stored rows match which type.
        val notificationType = cursor.getInt(cursor.getColumnIndex(MiBandContract.HistoryTable.NOTIFICATION_TYPE))

        if (notificationType == NotificationType.APPLICATION.ordinal) {
            bindApplicationItem(viewHolder, cursor)
        } else if (notificationType == NotificationType.CALL.ordinal) {
            bindCallItem(viewHolder, cursor)
        }
    }

    private fun bindApplicationItem(holder: ViewHolder, cursor: Cursor) {
        // Columns are looked up by name on every bind. The id is captured for the click listener
        // set below.
        val notificationId = cursor.getInt(cursor.getColumnIndex(MiBandContract.HistoryTable.NOTIFICATION_ID))
        val iconPath = cursor.getString(cursor.getColumnIndex(MiBandContract.HistoryTable.ICON_PATH))
        val title = cursor.getString(cursor.getColumnIndex(MiBandContract.HistoryTable.TITLE))
        val time = cursor.getLong(cursor.getColumnIndex(MiBandContract.HistoryTable.TIME))

        // The stored path is parsed as a URI and set on the view directly, while call rows load
        // through Glide; a load still pending for the recycled holder is dropped first.
        Glide.clear(holder.ivIcon)
        holder.ivIcon.setImageURI(Uri.parse(iconPath))
        holder.tvName.text = title
        holder.tvTime.text = TimeUtils.formatDate(context, time)
        // A new listener is created on each bind and captures this row's id, so a recycled holder
        // reports its current row and not an earlier one.
        holder.mainView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onHistoryClickListener.onHistoryClick(notificationId, NotificationType.APPLICATION)
            }
        })
    }

    private fun bindCallItem(holder: ViewHolder, cursor: Cursor) {
        val notificationId = cursor.getInt(cursor.getColumnIndex(MiBandContract.HistoryTable.NOTIFICATION_ID))
        val iconPath = cursor.getString(cursor.getColumnIndex(MiBandContract.HistoryTable.ICON_PATH))
        val title = cursor.getString(cursor.getColumnIndex(MiBandContract.HistoryTable.TITLE))
        val time = cursor.getLong(cursor.getColumnIndex(MiBandContract.HistoryTable.TIME))

        // An id of -1 stands for the "all contacts" entry
        if (notificationId == -1) {
            Glide.clear(holder.ivIcon)
            holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_all_contacts))
        } else {
            // The circle crop takes its bitmaps from Glide's shared pool.
            val bitmapPool = Glide.get(context).bitmapPool
            val transformation = CropCircleTransformation(bitmapPool)

            // The contact placeholder is shown until the image at iconPath has loaded and been
            // cropped to a circle.
            Glide.with(context).load(iconPath).placeholder(R.drawable.ic_placeholder_contact).bitmapTransform(transformation).into(holder.ivIcon)
        }

        holder.tvName.text = title
        holder.tvTime.text = TimeUtils.formatDate(context, time)
        holder.mainView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onHistoryClickListener.onHistoryClick(notificationId, NotificationType.CALL)
            }
        })
    }

    /**
     * Looks up the row's child views once per inflated item so that binds can reuse them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The whole row view is the click target.
         */
        public val mainView = itemView
        public val ivIcon: ImageView
        public val tvName: TextView
        public val tvTime: TextView

        init {
            ivIcon = itemView.findViewById(R.id.history_item_iv_icon) as ImageView
            tvName = itemView.findViewById(R.id.history_item_tv_name) as TextView
            tvTime = itemView.findViewById(R.id.history_item_tv_time) as TextView
        }
    }

    /**
     * HistoryFragment implements this interface to open a details screen for the clicked row.
     */
    interface OnHistoryClickListener {
        public fun onHistoryClick(notificationId: Int, notificationType: NotificationType)
    }
}
