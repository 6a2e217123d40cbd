/*
 * Relays notifications posted on the device to NotificationReceiver as a GET_NOTIFICATION
 * broadcast that carries the posting app's package name. It only relays once a band MAC address is
 * saved, and it drops posts that come within 500 ms of the last one relayed.
 */
package com.solrelix.mibandcontrol.android.service

import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.receiver.NotificationReceiver

class MessageListenerService : NotificationListenerService() {

    private val tag = "MessageListenerService"
    private val notificationAction = "com.solrelix.mibandcontrol.android.GET_NOTIFICATION"

    private var lastPostTime: Long = 0

    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "onCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(tag, "onDestroy")
    }

    override fun onNotificationPosted(notification: StatusBarNotification) {

        // A band counts as paired only if a non-empty MAC address is saved; a missing preference
        // gives null and so false.
        val isBandPaired = SharedPrefs.getStringProperty(
                this,
                R.string.key_device_mac_address)?.isNotEmpty() ?: false

        // For example, with postTime values of 1000, 1300 and 1600 ms, the 1300 post is dropped
        // (300 < 500). The 1600 post is relayed because it is measured from 1000, the last one
        // sent, not from the dropped one.
        if (isBandPaired && (notification.postTime - lastPostTime) >= 500) {
            lastPostTime = notification.postTime

            val broadcastIntent = Intent(this, NotificationReceiver::class.java)
            broadcastIntent.action = notificationAction
            broadcastIntent.putExtra("appPackage", notification.packageName)
            sendBroadcast(broadcastIntent)
        }
    }

    override fun onNotificationRemoved(notification: StatusBarNotification?) { }

}
