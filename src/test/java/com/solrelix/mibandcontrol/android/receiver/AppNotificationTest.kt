/*
 * Follows an app notification from start to finish. MessageListenerService forwards a
 * GET_NOTIFICATION broadcast, and NotificationReceiver looks up the app's rule, logs a history row
 * on its own thread and starts MiBandCommandService with a play sub-command. The test then checks
 * the vibration written to StandInBand. setUp pairs the band and stores melody 1, the app
 * com.example.chat and its rule 7, so only that package is ruled. The tests vary pairing, no-sound
 * mode and schedule mode.
 */
package com.solrelix.mibandcontrol.android.receiver

import android.app.Notification
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import com.solrelix.mibandcontrol.android.CommandHost
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.insert
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.service.MessageListenerService
import com.solrelix.mibandcontrol.android.service.MiBandCommandService.VibrationSubCommand
import com.solrelix.mibandcontrol.android.util.TimeUtils
import com.solrelix.mibandcontrol.android.pairedBand
import com.solrelix.mibandcontrol.android.waitUntil
import com.solrelix.stubs.StandInBand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AppNotificationTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var band: StandInBand
    private val action = "com.solrelix.mibandcontrol.android.GET_NOTIFICATION"

    @Before
    fun setUp() {
        band = pairedBand()
        insert(MiBandContract.MelodyTable.CONTENT_URI, "_id" to 1, "name" to "Short", "melody" to "0,0")
        insert(MiBandContract.AppsTable.CONTENT_URI, "package_name" to "com.example.chat", "name" to "Chat",
                "icon_path" to "/icons/com_example_chat.png", "is_selected" to true, "color_id" to 1, "category" to "")
        insert(MiBandContract.AppNotificationsTable.CONTENT_URI, "_id" to 7, "type" to NotificationType.APPLICATION.ordinal,
                "app_package_id" to "com.example.chat", "melody_id" to 1, "is_enabled" to true,
                "is_repeat_enabled" to false, "repeat_counter" to 0)
    }

    /**
     * Only the package and the post time vary, and the listener's rate limit compares post times.
     */
    private fun posted(pkg: String, postTime: Long) = StatusBarNotification(pkg, pkg, 1, null, 0, 0, Notification(),
            Process.myUserHandle(), null, postTime)

    private fun forwarded() = shadowOf(context).broadcastIntents.filter { it.action == action }

    private fun history() = context.contentResolver.query(MiBandContract.HistoryTable.CONTENT_URI, null, null, null, null)!!.use {
        // generateSequence ends at the first null, which comes once moveToNext is false. Each row
        // becomes its title, icon path, notification id and type.
        generateSequence { if (it.moveToNext()) listOf(it.getString(it.getColumnIndex("title")),
                it.getString(it.getColumnIndex("icon_path")), it.getInt(it.getColumnIndex("notification_id")),
                it.getInt(it.getColumnIndex("notification_type"))) else null }.toList()
    }

    /**
     * Delivers the broadcast, and for the ruled app waits for the history row that the receiver
     * writes on its own thread, so that no thread outlives the test.
     */
    private fun receive(pkg: String) {
        val logged = history().size
        NotificationReceiver().onReceive(context, Intent(action).putExtra("appPackage", pkg))
        // No row is awaited for other packages. The no-sound test still waits here, so the
        // receiver logs a ruled app's notification even when it plays nothing.
        if (pkg == "com.example.chat") waitUntil { history().size == logged + 1 }
    }

    /**
     * Consumes the next recorded start. When no start is recorded the call gives null, which
     * compares unequal, so the result is false.
     */
    private fun playRequested() = shadowOf(context).nextStartedService?.getIntExtra("vibrationSubCommandId", -1) ==
            VibrationSubCommand.NOTIFICATION_MELODY_PLAY.ordinal

    @Test
    fun aPostedNotificationOfARuledAppVibratesTheBandAndIsLogged() {
        val listener = Robolectric.buildService(MessageListenerService::class.java).create().get()
        listener.onNotificationPosted(posted("com.example.chat", 1000))

        // peek leaves the start recorded so that runStarted can take it.
        waitUntil { shadowOf(context).peekNextStartedService() != null }
        val play = CommandHost().runStarted()
        // The rule's _id 7 arrives as notificationId, and the history row carries the app's name
        // and icon path.
        assertEquals(7, play.getIntExtra("notificationId", -1))
        waitUntil { band.written(StandInBand.ALERT_LEVEL).any { it.single() == 1.toByte() } }
        waitUntil { history().isNotEmpty() }
        assertEquals(listOf(listOf("Chat", "/icons/com_example_chat.png", 7, NotificationType.APPLICATION.ordinal)), history())
    }

    @Test
    fun postsAreForwardedAtMostOncePer500msAndOnlyWithABandPaired() {
        val listener = Robolectric.buildService(MessageListenerService::class.java).create().get()
        // Posts arrive at 1000, 1300 and 1600 ms. 1300 is within 500 ms of the forwarded 1000 and
        // is dropped. 1600 is 600 ms after 1000 and passes, though it is only 300 ms after 1300,
        // so the window counts from the last forwarded post.
        for (time in listOf(1000L, 1300L, 1600L)) listener.onNotificationPosted(posted("com.example.chat", time))
        assertEquals(2, forwarded().size)
        assertEquals("com.example.chat", forwarded()[0].getStringExtra("appPackage"))

        SharedPrefs.clearPreferences(context, R.string.key_device_mac_address)
        // The 5000 ms post is well past the window, so only the cleared MAC address keeps it from
        // being forwarded.
        listener.onNotificationPosted(posted("com.example.chat", 5000))
        assertEquals(2, forwarded().size)
    }

    @Test
    fun noSoundModeAndAnUnknownPackagePlayNothing() {
        receive("com.example.unknown")
        assertNull(shadowOf(context).nextStartedService)

        SharedPrefs.setBooleanProperty(context, R.string.key_is_no_sound_mode_on, true)
        receive("com.example.chat")
        assertNull(shadowOf(context).nextStartedService)
    }

    @Test
    fun scheduleModePlaysOnlyInsideTheQuietHoursWindow() {
        SharedPrefs.setBooleanProperty(context, R.string.key_is_schedule_mode_on, true)
        // Before noon the windows are 00:00 to 12:59, which holds, and 13:00 to 14:59, which does
        // not. From noon on they are 12:00 to 23:59 and 01:00 to 02:59. Each window ends at minute
        // 59 of its last hour.
        val morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12
        // A window that holds now, then one that does not.
        schedule(if (morning) 0 else 12, if (morning) 12 else 23)
        assertTrue(TimeUtils.isCurrentTimeInScheduleTime(context))
        receive("com.example.chat")
        assertTrue(playRequested())

        schedule(if (morning) 13 else 1, if (morning) 14 else 2)
        assertFalse(TimeUtils.isCurrentTimeInScheduleTime(context))
        receive("com.example.chat")
        assertFalse(playRequested())

        // With schedule mode off, the window that excluded the current time no longer blocks the
        // play.
        SharedPrefs.setBooleanProperty(context, R.string.key_is_schedule_mode_on, false)
        receive("com.example.chat")
        assertTrue(playRequested())
    }

    private fun schedule(from: Int, to: Int) {
        // Deleting every schedule row first leaves the inserted window as the only one.
        context.contentResolver.delete(MiBandContract.ScheduleTimeTable.CONTENT_URI, null, null)
        insert(MiBandContract.ScheduleTimeTable.CONTENT_URI, "hours_from" to from, "minutes_from" to 0,
                "hours_to" to to, "minutes_to" to 59)
    }
}
