/*
 * Creates and updates notification settings rows and looks up the default melody. New rows get
 * these defaults: the melody from getDefaultMelodyId, enabled on, repeat off and repeat counter 1;
 * call and all-calls rows also get delay 5 and colour id 1. Two storage routes are mixed. The app
 * and per-contact create methods insert straight through DatabaseHelper's writable database, while
 * the update, the all-calls seed, the melody lookup and the package marking go through the
 * ContentResolver and MiBandContract URIs. Creating an app notification also marks its package as
 * selected in the apps table.
 */
package com.solrelix.mibandcontrol.android.player

import android.content.ContentValues
import android.content.Context
import com.solrelix.mibandcontrol.android.database.DatabaseHelper
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.model.NotificationType

class NotificationStoreHolder {

    companion object {

        /**
         * Returns SQLiteDatabase.insert's row id narrowed to Int, and that is -1 when the insert
         * fails. markPackageSelected runs after the insert whatever its result.
         */
        fun createDefaultAppNotificationWithAppPackage(context: Context, appPackage: String): Int {

            val values = ContentValues()
            // TYPE stores the enum ordinal, so APPLICATION is saved as 1 only while
            // NotificationType keeps its current order.
            values.put(MiBandContract.AppNotificationsTable.TYPE, NotificationType.APPLICATION.ordinal)
            values.put(MiBandContract.AppNotificationsTable.APP_PACKAGE, appPackage)
            // The default melody is looked up through the ContentResolver before this method opens
            // its own database helper.
            values.put(MiBandContract.AppNotificationsTable.MELODY_ID, getDefaultMelodyId(context))
            values.put(MiBandContract.AppNotificationsTable.IS_ENABLED, true)
            values.put(MiBandContract.AppNotificationsTable.IS_REPEAT_ENABLED, false)
            values.put(MiBandContract.AppNotificationsTable.REPEAT_COUNTER, 1)

            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabase
            val insertedId = db.insert(DatabaseHelper.DatabaseTables.APP_NOTIFICATIONS, null, values)
            // The helper is closed before markPackageSelected, which goes through the
            // ContentResolver rather than this connection.
            dbHelper.close()

            markPackageSelected(context, appPackage)

            return insertedId.toInt()
        }

        /**
         * Inserts one call row for the contact and returns the inserted id as Int, or -1 when the
         * insert fails.
         */
        fun createDefaultCallNotification(context: Context, contactId: Int, name: String, photoUri: String): Int {
            val values = ContentValues()
            values.put(MiBandContract.CallNotificationsTable.CONTACT_ID, contactId)
            values.put(MiBandContract.CallNotificationsTable.CONTACT_NAME, name)

            values.put(MiBandContract.CallNotificationsTable.CONTACT_PHOTO_URI, photoUri)
            values.put(MiBandContract.CallNotificationsTable.MELODY_ID, getDefaultMelodyId(context))
            values.put(MiBandContract.CallNotificationsTable.IS_ENABLED, true)
            values.put(MiBandContract.CallNotificationsTable.IS_REPEAT_ENABLED, false)
            values.put(MiBandContract.CallNotificationsTable.REPEAT_COUNTER, 1)
            values.put(MiBandContract.CallNotificationsTable.CONTACT_DELAY_TIME, 5)
            values.put(MiBandContract.CallNotificationsTable.COLOR_ID, 1)

            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabase
            val insertedId = db.insert(DatabaseHelper.DatabaseTables.CALL_NOTIFICATIONS, null, values)
            dbHelper.close()

            return insertedId.toInt()
        }

        /**
         * Rewrites the name and photo on every row with this contactId, then reads back the _ID of
         * the first such row.
         */
        fun updateCallNotification(context: Context, name: String, photoUri: String, contactId: Int): Int {
            // The fallback 1 is returned only when query hands back a null cursor.
            var notificationId = 1

            val values = ContentValues()
            values.put(MiBandContract.CallNotificationsTable.CONTACT_NAME, name)
            values.put(MiBandContract.CallNotificationsTable.CONTACT_PHOTO_URI, photoUri)

            val selectionStringBuilder = StringBuilder()
            // contactId is an Int concatenated into the clause, so 42 gives "CONTACT_ID column =
            // 42" with no selection args.
            selectionStringBuilder.append(MiBandContract.CallNotificationsTable.CONTACT_ID).append(" = ").append(contactId)

            context.getContentResolver().update(MiBandContract.CallNotificationsTable.CONTENT_URI,
                    values,
                    selectionStringBuilder.toString(),
                    null)

            // The selection is the same as the update's, so the cursor holds the rows just
            // changed, with all columns.
            val cursor = context.getContentResolver().query(MiBandContract.CallNotificationsTable.CONTENT_URI,
                    null,
                    selectionStringBuilder.toString(),
                    null,
                    null)

            if (cursor != null) {
                // Only the first matching row is read, and the ids of any further rows for the
                // same contact are ignored.
                cursor.moveToFirst()
                notificationId = cursor.getInt(cursor.getColumnIndex(MiBandContract.CallNotificationsTable._ID))
                cursor.close()
            }

            return notificationId
        }

        /**
         * Seeds the all-calls settings only when the table has no rows, so repeated calls leave a
         * single row.
         */
        fun createDefaultAllCallsNotification(context: Context) {

            val cursor = context.getContentResolver().query(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, null, null, null, null)

            if (cursor != null) {
                // Any existing row means the settings are already present, so the cursor is only
                // closed.
                if (cursor.moveToFirst()) {
                    cursor.close()
                } else {
                    cursor.close()
                    val values = ContentValues()

                    // The row gets the fixed _ID -1 rather than an auto-assigned id.
                    values.put(MiBandContract.AllCallsNotificationsTable._ID, -1)
                    values.put(MiBandContract.AllCallsNotificationsTable.MELODY_ID, getDefaultMelodyId(context))
                    values.put(MiBandContract.AllCallsNotificationsTable.REPEAT_COUNTER, 1)
                    values.put(MiBandContract.AllCallsNotificationsTable.ALL_CALLS_DELAY_TIME, 5)
                    values.put(MiBandContract.AllCallsNotificationsTable.IS_ENABLED, true)
                    values.put(MiBandContract.AllCallsNotificationsTable.IS_REPEAT_ENABLED, false)
                    values.put(MiBandContract.AllCallsNotificationsTable.COLOR_ID, 1)

                    // The insert goes through the ContentResolver, and the returned Uri is not
                    // used.
                    context.getContentResolver().insert(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, values)
                }
            }
        }

        /**
         * Returns the _ID of the first row in ascending _ID order, which is the lowest melody id.
         * For example, ids 3, 7 and 12 give 3. The initial 1 is kept only when query returns null.
         */
        fun getDefaultMelodyId(context: Context): Int {
            val sortOrder = MiBandContract.MelodyTable._ID + " ASC"

            //we need melody with lowest id as default
            val cursor = context.getContentResolver().query(MiBandContract.MelodyTable.CONTENT_URI, null, null, null, sortOrder)
            var defMelodyId = 1

            if (cursor != null) {
                cursor.moveToFirst()
                defMelodyId = cursor.getInt(cursor.getColumnIndex(MiBandContract.MelodyTable._ID))
                cursor.close()
            }

            return defMelodyId
        }

        /**
         * Sets IS_SELECTED to true on every apps row whose PACKAGE_NAME equals appPackage. The
         * package is bound through the ? placeholder instead of being concatenated into the
         * clause.
         */
        private fun markPackageSelected(context: Context, appPackage: String) {

            val selectionStringBuilder = StringBuilder()
            selectionStringBuilder.append(MiBandContract.AppsTable.PACKAGE_NAME)
                    .append(" = ?")

            val values = ContentValues()
            values.put(MiBandContract.AppsTable.IS_SELECTED, true)

            context.getContentResolver().update(MiBandContract.AppsTable.CONTENT_URI, values,
                    selectionStringBuilder.toString(),
                    arrayOf(appPackage))
        }
    }

}
