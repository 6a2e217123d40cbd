/*
 * Fills the apps table in the background and reports back on the main thread. It first
 * bulk-inserts one row per installed app with an empty category, color id 1 and IS_SELECTED false.
 * It then reads the bundled default_apps JSON list and applies one batch of updates that set name,
 * category and color on rows with a matching package. Updates only touch rows that already exist,
 * so entries for packages that are not installed change nothing.
 */
package com.solrelix.mibandcontrol.android.ui.apps

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.os.AsyncTask

import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.database.MiBandContract.AppsTable
import com.solrelix.mibandcontrol.android.model.AppInfo
import com.solrelix.mibandcontrol.android.util.AppUtils

import org.json.JSONArray
import org.json.JSONObject

class AppsParseTask(private val context: Context, private val appParserCallback: AppParserCallback)
    : AsyncTask<Void, Void, Void>() {

    /**
     * Kept as a field so onPostExecute can count the built operations. AsyncTask makes values
     * written in doInBackground visible there.
     */
    private val contentOperations = arrayListOf<ContentProviderOperation>()

    override fun doInBackground(vararg params: Void?): Void? {

        val rawFile = AppUtils.readFromRawFile(context, R.raw.default_apps)

        val apps = JSONArray(rawFile)

        // firsly insert installed apps
        insertInstalledApps(AppUtils.getInstalledApps(context))

        // after that update category and etc
        for (i in 0..apps.length() - 1) {
            // A non-object entry, or a missing or mistyped field read in buildUpdateOperation,
            // throws JSONException and ends doInBackground before applyBatch runs.
            val app = apps.getJSONObject(i)
            val contentOperation = buildUpdateOperation(app)

            if (contentOperation != null)
                contentOperations.add(contentOperation)
        }

        context.contentResolver.applyBatch(MiBandContract.CONTENT_AUTHORITY, contentOperations)

        return null
    }

    /**
     * Allows to detect when batching is finished.
     * If task doesn't build any update operations then it returns isSucessfull == false
     */
    interface AppParserCallback {
        fun appParsedSuccess(isSucessfull: Boolean)
    }

    override fun onPostExecute(v: Void?) {
        super.onPostExecute(v)

        // buildUpdateOperation never returns null, so this is true whenever the JSON list has at
        // least one entry. For example, with 3 entries and none of their packages installed, it
        // still reports true.
        appParserCallback.appParsedSuccess(contentOperations.size > 0)
    }

    private fun insertInstalledApps(list: List<AppInfo>) {
        // Each slot is pre-filled only to get a non-null array; the loop below overwrites every
        // one.
        val values = Array(list.size, { ContentValues() })

        for (i in 0..list.size - 1) {
            val appInfo = ContentValues()

            appInfo.put(AppsTable.PACKAGE_NAME, list.get(i).packageName)
            appInfo.put(AppsTable.NAME, list.get(i).appName)
            // Only the path returned for the copied icon is stored; AppsAdapter later loads it
            // with setImageURI.
            appInfo.put(AppsTable.ICON_PATH, AppUtils.copyIconToStorage(context, list.get(i).appIcon, list.get(i).packageName))
            appInfo.put(AppsTable.COLOR_ID, 1)
            appInfo.put(AppsTable.CATEGORY, "")
            appInfo.put(AppsTable.IS_SELECTED, false)

            values[i] = appInfo
        }

        context.contentResolver.bulkInsert(AppsTable.CONTENT_URI, values)
    }

    private fun buildUpdateOperation(appInfo: JSONObject): ContentProviderOperation? {
        val operationBuilder = ContentProviderOperation.newUpdate(AppsTable.CONTENT_URI)

        // gather data
        val name = appInfo.getString("name")
        val packageId = appInfo.getString("package")
        val category = appInfo.getString("category")
        val colorId = appInfo.getInt("color_id")

        // first filter
        operationBuilder.withSelection(AppsTable.PACKAGE_NAME + " = ?", arrayOf(packageId))

        // add new values
        operationBuilder.withValue(AppsTable.NAME, name)
        operationBuilder.withValue(AppsTable.CATEGORY, category)
        operationBuilder.withValue(AppsTable.COLOR_ID, colorId)

        return operationBuilder.build()
    }
}
