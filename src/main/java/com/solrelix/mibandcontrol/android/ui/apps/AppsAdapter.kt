/*
 * Binds rows of an apps table cursor to list items showing icon, name and category, and reports
 * taps as the row's package name. The cursor arrives through swapData. Each row is read only when
 * bound, by moving the cursor to the requested position.
 */
package com.solrelix.mibandcontrol.android.ui.apps

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract.AppsTable

class AppsAdapter(private val context: Context, public val onAppClickListener: OnAppClickListener)
    : RecyclerView.Adapter<AppsAdapter.AppViewHolder>() {

    private var cursor: Cursor? = null

    /**
     * Updates data in adapter
     */
    fun swapData(cursor: Cursor?) {
        // The previous cursor is simply replaced and every item is redrawn. A null cursor gives an
        // empty list through getItemCount.
        this.cursor = cursor
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return cursor?.count ?: 0
    }

    override fun onBindViewHolder(viewHolder: AppViewHolder, position: Int) {
        // Elvis binds tighter than ==, so this returns when the cursor is null or has zero rows.
        if (cursor?.count ?: 0 == 0 || cursor == null)
            return

        cursor?.let {
            it.moveToPosition(position)

            // Columns are looked up by name on every bind, so the cursor must contain NAME,
            // CATEGORY, PACKAGE_NAME and ICON_PATH. The activity's null projection returns all
            // columns.
            val appName = it.getString(it.getColumnIndex(AppsTable.NAME))
            val category = it.getString(it.getColumnIndex(AppsTable.CATEGORY))
            val appPackage = it.getString(it.getColumnIndex(AppsTable.PACKAGE_NAME))
            val iconPath = it.getString(it.getColumnIndex(AppsTable.ICON_PATH))


            viewHolder.tvName.text = appName
            viewHolder.tvCategory.text = category
            viewHolder.ivIcon.setImageURI(Uri.parse(iconPath))
            // The listener captures this row's package and replaces any listener left from the
            // view's previous position.
            viewHolder.mainView.setOnClickListener(View.OnClickListener {
                onAppClickListener.onAppClick(appPackage)
            })
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AppViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // attachToRoot is false because RecyclerView adds the item view itself.
        val view = inflater.inflate(R.layout.list_item_supported_app, viewGroup, false)

        return AppViewHolder(view)
    }

    class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        public val mainView: View = itemView
        public val ivIcon: ImageView = itemView.findViewById(R.id.supported_app_iv_icon) as ImageView
        public val tvName: TextView = itemView.findViewById(R.id.supported_app_tv_name) as TextView
        public val tvCategory: TextView = itemView.findViewById(R.id.supported_app_tv_category) as TextView

    }

    interface OnAppClickListener {
        public fun onAppClick(appPackage: String)
    }

}
