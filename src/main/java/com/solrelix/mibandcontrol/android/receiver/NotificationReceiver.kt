/*
 * Reacts to the GET_NOTIFICATION broadcast, which carries an "appPackage" extra.
 * handleAppNotification looks the package up in the app notifications table. On a match,
 * saveNotification records a history entry on a background thread, and MelodyCommands is asked to
 * play the melody for that notification id if the no-sound and schedule preferences allow it. If
 * no row matches, or the cursor is null, there is neither a history entry nor a sound.
 */
package com.solrelix.mibandcontrol.android.receiver

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.util.Log
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.player.MelodyCommands
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.util.TimeUtils

class NotificationReceiver : BroadcastReceiver() {

    private val tag = "NotificationReceiver"
    private val notificationAction = "com.solrelix.mibandcontrol.android.GET_NOTIFICATION"

    override fun onReceive(context: Context, intent: Intent) {
        // equals on a nullable String returns false for a null action, so such a broadcast is
        // ignored.
        if (intent.action.equals(notificationAction)) {
            val appPackage = intent.getStringExtra("appPackage")
            handleAppNotification(context, appPackage)
        }
    }

    private fun handleAppNotification(context: Context, appPackage: String) {
        val contentResolver = context.contentResolver
        // sqlEscapeString wraps the package in single quotes and doubles any quotes inside it, so
        // the value goes into the selection as a literal. For example, a.b becomes 'a.b'.
        val selection = MiBandContract.AppNotificationsTable.APP_PACKAGE + " = " + DatabaseUtils.sqlEscapeString(appPackage)
        val cursor = contentResolver.query(MiBandContract.AppNotificationsTable.CONTENT_URI, null, selection, null, null)
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close()
                return
            }
            // Only the first matching row is used. Its _ID becomes the notification id for both
            // the history entry and the melody.
            val notificationId = cursor.getInt(cursor.getColumnIndex(MiBandContract.AppNotificationsTable._ID))
            cursor.close()
            // The history insert runs on its own thread, so the melody decision below does not
            // wait for its query and insert, and the two happen in no fixed order.
            Thread(Runnable {
                saveNotification(context, appPackage, notificationId)
            }).start()
            // No-sound mode stops playback entirely. Otherwise, with schedule mode on, the melody
            // plays only while the current time is inside the stored schedule range; with schedule
            // mode off it plays every time.
            if (!SharedPrefs.getBooleanProperty(context, R.string.key_is_no_sound_mode_on))  {
                if (SharedPrefs.getBooleanProperty(context, R.string.key_is_schedule_mode_on)) {
                    if (TimeUtils.isCurrentTimeInScheduleTime(context)) {
                        Log.d(tag, "Starting melody service")
                        MelodyCommands.playNotificationMelody(context.applicationContext, notificationId, NotificationType.APPLICATION.ordinal)
                    }
                } else {
                    Log.d(tag, "Starting melody service")
                    MelodyCommands.playNotificationMelody(context.applicationContext, notificationId, NotificationType.APPLICATION.ordinal)
                }
            }
        }
    }

    private fun saveNotification(context: Context, appPackage: String, notificationId: Int) {
        val contentResolver = context.contentResolver
        val selection = MiBandContract.AppsTable.PACKAGE_NAME + " = " + DatabaseUtils.sqlEscapeString(appPackage)
        val cursor = contentResolver.query(MiBandContract.AppsTable.CONTENT_URI, null, selection, null, null)
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close()
                return
            }
            // The title and icon path come from the apps table; if the package is not in that
            // table, nothing is saved.
            val title = cursor.getString(cursor.getColumnIndex(MiBandContract.AppsTable.NAME))
            val iconPath = cursor.getString(cursor.getColumnIndex(MiBandContract.AppsTable.ICON_PATH))
            cursor.close()
            val contentValues = ContentValues()
            contentValues.put(MiBandContract.HistoryTable.NOTIFICATION_ID, notificationId)
            contentValues.put(MiBandContract.HistoryTable.NOTIFICATION_TYPE, NotificationType.APPLICATION.ordinal)
            contentValues.put(MiBandContract.HistoryTable.TITLE, title)
            contentValues.put(MiBandContract.HistoryTable.ICON_PATH, iconPath)
            // TIME holds the wall-clock milliseconds at the moment of the insert, which runs on
            // the background thread.
            contentValues.put(MiBandContract.HistoryTable.TIME, System.currentTimeMillis())
            contentResolver.insert(MiBandContract.HistoryTable.CONTENT_URI, contentValues)
        }
    }
}
