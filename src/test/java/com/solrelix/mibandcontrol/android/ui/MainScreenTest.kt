/*
 * Robolectric tests that drive MainActivity and the screens it opens: drawer navigation, the
 * history list, the settings page, the quiet-hours chooser, the contact screen and the local
 * notification receiver. Each test builds its activity through a controller, and the app's content
 * provider and SharedPrefs hold the state that links the screens. open() seeds one schedule row
 * before MainActivity is built, and the settings test relies on that row. Clicks are followed by
 * idling the main looper so that posted work runs before the assertions. Some loads finish off the
 * main thread, so those tests poll with waitUntil.
 */
package com.solrelix.mibandcontrol.android.ui

import android.app.DialogFragment
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.insert
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.receiver.LocalNotificationReceiver
import com.solrelix.mibandcontrol.android.rows
import com.solrelix.mibandcontrol.android.text
import com.solrelix.mibandcontrol.android.ui.apps.AppNotificationDetailsActivity
import com.solrelix.mibandcontrol.android.ui.calls.AllCallsDetailsActivity
import com.solrelix.mibandcontrol.android.ui.calls.CallNotificationDetailsActivity
import com.solrelix.mibandcontrol.android.ui.calls.CallsFragment
import com.solrelix.mibandcontrol.android.ui.dashboard.DashboardFragment
import com.solrelix.mibandcontrol.android.ui.history.HistoryFragment
import com.solrelix.mibandcontrol.android.ui.notifications.NotificationsFragment
import com.solrelix.mibandcontrol.android.ui.search.DevicesSearchActivity
import com.solrelix.mibandcontrol.android.ui.settings.SettingsFragment
import com.solrelix.mibandcontrol.android.ui.settings.TimeChooseActivity
import com.solrelix.mibandcontrol.android.util.TimeUtils
import com.solrelix.mibandcontrol.android.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * The Robolectric application; every insert, delete and SharedPrefs call in these tests goes
     * through it, and Robolectric gives each test a fresh one.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set only by open(), so close() does nothing for tests that never build MainActivity.
     */
    private var controller: ActivityController<MainActivity>? = null

    /** The main screen's dashboard stays on the app's one event bus until it is destroyed. */
    @After
    fun close() {
        // Runs the teardown in lifecycle order, pause then stop then destroy, and skips it once
        // the activity has already been destroyed.
        controller?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    /**
     * The row must exist before the activity is built, because the settings subtitle expects
     * exactly 8, 0, 22, 30.
     */
    private fun open(): MainActivity {
        // The quiet hours that the splash seeds on every install.
        insert(MiBandContract.ScheduleTimeTable.CONTENT_URI, "hours_from" to 8, "minutes_from" to 0, "hours_to" to 22, "minutes_to" to 30)
        // setup() takes the activity through create, start, resume and visible, so the dashboard
        // is already attached when this returns.
        return Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
    }

    /**
     * Idling after the click lets the fragment transactions and other work the click posted run
     * before the caller checks the screen.
     */
    private fun MainActivity.tap(id: Int) {
        findViewById<android.view.View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the fragment currently in the main container, or null if none has been added.
     */
    private fun MainActivity.shown() = fragmentManager.findFragmentById(R.id.main_fragment_container)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun theDrawerSwapsScreensAndOpensTheOtherPlaces() {
        val main = open()
        assertTrue(main.shown() is DashboardFragment)
        // The order ends on the dashboard, so the colour checks and the repeat tap below begin
        // from the dashboard.
        val screens = listOf(R.id.main_menu_tv_notification to NotificationsFragment::class.java,
                R.id.main_menu_tv_calls to CallsFragment::class.java, R.id.main_menu_tv_history to HistoryFragment::class.java,
                R.id.main_menu_tv_settings to SettingsFragment::class.java, R.id.main_menu_tv_dashboard to DashboardFragment::class.java)
        // These titles match the screens list by index; titles[i] is the action bar title expected
        // after screens[i] is tapped.
        val titles = listOf(R.string.text_notifications, R.string.text_calls, R.string.text_history, R.string.text_settings,
                R.string.text_dashboard)
        for ((i, screen) in screens.withIndex()) {
            main.tap(screen.first)
            assertEquals(screen.second, main.shown()!!.javaClass)
            assertEquals(context.getString(titles[i]), main.supportActionBar!!.title)
        }
        // Only the selected drawer item takes the selected colour. After the loop, dashboard has
        // it and settings does not.
        val selected = context.resources.getColor(R.color.main_drawer_menu_textcolor_selected)
        assertEquals(selected, (main.findViewById(R.id.main_menu_tv_dashboard) as TextView).currentTextColor)
        assertFalse(selected == (main.findViewById(R.id.main_menu_tv_settings) as TextView).currentTextColor)

        // A second tap on the shown item keeps the same fragment.
        val dashboard = main.shown()
        main.tap(R.id.main_menu_tv_dashboard)
        // Identity (===) rather than equality shows that no new fragment instance replaced the
        // shown one.
        assertTrue(dashboard === main.shown())

        main.tap(R.id.main_menu_tv_rate_us)
        // nextStartedActivity removes the intent from the shadow's queue, so each later read sees
        // the next start.
        val market = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=" + context.packageName, market.dataString)

        main.tap(R.id.main_menu_tv_contact_us)
        assertEquals(ContactUsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // An item the drawer toggle leaves goes to the activity's own handling.
        assertFalse(main.onOptionsItemSelected(RoboMenuItem(R.id.menu_settings_save)))
    }

    @Test
    fun contactUsSendsAMailOrSaysThereIsNoMailApp() {
        val contact = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()
        contact.findViewById<android.view.View>(R.id.contact_us_btn_contact_us).performClick()
        val mail = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + context.getString(R.string.text_email), mail.dataString)

        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent. The second click therefore takes the no-mail-app path and shows the
        // error toast.
        shadowOf(context).checkActivities(true)
        contact.findViewById<android.view.View>(R.id.contact_us_btn_contact_us).performClick()
        assertEquals(context.getString(R.string.text_send_email_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutListenerAccessTheInfoDialogOpensTheListenerSettings() {
        val main = open()
        // No listener access has been granted in this test, so MainActivity shows this dialog by
        // itself on open.
        val dialog = main.fragmentManager.findFragmentByTag("notificationDialog") as DialogFragment
        dialog.dialog.findViewById<Button>(R.id.notification_info_btn_on).performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(context).nextStartedActivity.action)
    }

    /**
     * The type is stored as its enum ordinal and the time as a decimal string of epoch
     * milliseconds.
     */
    private fun history(id: Int, type: NotificationType, title: String, time: Long) = insert(MiBandContract.HistoryTable.CONTENT_URI,
            "notification_id" to id, "notification_type" to type.ordinal, "title" to title, "time" to time.toString(),
            "icon_path" to "")

    @Test
    fun historyListsNewestFirstAndATapOpensTheRule() {
        val main = open()
        main.tap(R.id.main_menu_tv_history)
        // Waiting for the placeholder makes sure the first, empty load has finished before rows
        // are inserted.
        waitUntil { main.shown()!!.view!!.findViewById<TextView>(R.id.history_tv_placeholder).visibility == android.view.View.VISIBLE }

        val now = System.currentTimeMillis()
        // The rows are inserted out of time order: 3000, 1000 and 2000 ms before now. Sorted
        // newest first they read incoming call, Ann, Chat.
        history(4, NotificationType.APPLICATION, "Chat", now - 3000)
        // The id of -1, together with the incoming-call title, is the row that must open the
        // all-calls screen rather than one rule.
        history(-1, NotificationType.CALL, context.getString(R.string.text_incoming_call), now - 1000)
        history(9, NotificationType.CALL, "Ann", now - 2000)
        // Leaving and returning builds a fresh history fragment that loads the three new rows.
        main.tap(R.id.main_menu_tv_dashboard)
        main.tap(R.id.main_menu_tv_history)
        val list = main.shown()!!.view!!.findViewById<RecyclerView>(R.id.history_rv)
        waitUntil { list.adapter!!.itemCount == 3 }
        val rows = list.rows()
        assertEquals(listOf(context.getString(R.string.text_incoming_call), "Ann", "Chat"), rows.map { it.text(R.id.history_item_tv_name) })
        assertEquals(TimeUtils.formatDate(context, now - 3000), rows[2].text(R.id.history_item_tv_time))

        // Clicks each row in list order and records the intent it started, so opened[i] belongs to
        // rows[i].
        val opened = rows.map {
            it.performClick()
            shadowOf(main).nextStartedActivity
        }
        assertEquals(listOf(AllCallsDetailsActivity::class.java, CallNotificationDetailsActivity::class.java,
                AppNotificationDetailsActivity::class.java).map { it.name }, opened.map { it.component!!.className })
        // The extras carry notification_id from the row: 9 for Ann's call rule and 4 for the app
        // rule.
        assertEquals(9, opened[1].getIntExtra("callNotificationId", -1))
        assertEquals(4, opened[2].getIntExtra("appNotificationId", -1))

        // A cleared history empties the list.
        context.contentResolver.delete(MiBandContract.HistoryTable.CONTENT_URI, null, null)
        waitUntil { list.adapter!!.itemCount == 0 }
    }

    @Test
    fun datesAreShownAsTodayYesterdayOrInFull() {
        val now = System.currentTimeMillis()
        val time = SimpleDateFormat("HH:mm")
        val today = TimeUtils.formatDate(context, now)
        assertEquals(time.format(Date(now)) + " " + context.getString(R.string.text_today), today)
        // Exactly 24 hours back should read as yesterday.
        val yesterday = now - 24 * 3600 * 1000L
        assertEquals(time.format(Date(yesterday)) + " " + context.getString(R.string.text_yesterday),
                TimeUtils.formatDate(context, yesterday))
        val older = now - 3 * 24 * 3600 * 1000L
        // Three days back is past today and yesterday, so the full date pattern is used.
        assertEquals(SimpleDateFormat("HH:mm, dd.MM.yyyy").format(Date(older)), TimeUtils.formatDate(context, older))
    }

    @Test
    fun settingsStoreFlagsAndTheGoalAndDisconnectReturnsToTheSearch() {
        // Both prefs are written before open(), so the settings screen reads them when it is
        // created.
        SharedPrefs.setStringProperty(context, R.string.key_device_mac_address, "88:0F:10:6A:2B:01")
        SharedPrefs.setIntProperty(context, R.string.key_steps_day_goal, 8000)
        val main = open()
        main.tap(R.id.main_menu_tv_settings)
        val view = main.shown()!!.view!!
        // The schedule subtitle fills in after an asynchronous load, so the test waits for it
        // before comparing.
        waitUntil { view.text(R.id.settings_schedule_tv_subtitle).isNotEmpty() }
        assertEquals(String.format(context.getString(R.string.text_schedule_time_format), 8, 0, 22, 30),
                view.text(R.id.settings_schedule_tv_subtitle))
        assertEquals(context.getString(R.string.text_mac, "88:0F:10:6A:2B:01"), view.text(R.id.settings_disconnect_tv_subtitle))

        (view.findViewById<CheckBox>(R.id.settings_no_sound_mode_chb)).performClick()
        (view.findViewById<CheckBox>(R.id.settings_schedule_chb)).performClick()
        // Each checkbox starts unchecked, so one click turns its pref to true.
        assertTrue(SharedPrefs.getBooleanProperty(context, R.string.key_is_no_sound_mode_on))
        assertTrue(SharedPrefs.getBooleanProperty(context, R.string.key_is_schedule_mode_on))

        // The goal dialog: Cancel keeps the goal, Accept stores the picked one.
        for (button in listOf(R.id.select_goal_btn_cancel, R.id.select_goal_btn_accept)) {
            view.findViewById<android.view.View>(R.id.settings_goal_rl).performClick()
            // Idling lets the dialog fragment show before its tag is looked up.
            idle()
            val dialog = (main.fragmentManager.findFragmentByTag("goalDialog") as DialogFragment).dialog
            dialog.findViewById<RecyclerView>(R.id.select_goal_rv).rows()[2].performClick()
            dialog.findViewById<Button>(button).performClick()
            idle()
        }
        val goals = context.resources.getIntArray(R.array.steps_goal)
        assertEquals(goals[2], SharedPrefs.getIntProperty(context, R.string.key_steps_day_goal))
        assertEquals("${goals[2]} " + context.getString(R.string.text_steps), view.text(R.id.settings_goal_tv_subtitle))

        view.findViewById<android.view.View>(R.id.settings_schedule_rl).performClick()
        assertEquals(TimeChooseActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        view.findViewById<android.view.View>(R.id.settings_disconnect_rl).performClick()
        // Disconnect clears the MAC to an empty string rather than removing it.
        assertEquals("", SharedPrefs.getStringProperty(context, R.string.key_device_mac_address))
        val splash = shadowOf(main).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        assertTrue(main.isFinishing)

        // The splash is built from the very intent MainActivity started, so it sees the cleared
        // MAC.
        val search = Robolectric.buildActivity(SplashActivity::class.java, splash).setup().get()
        // Real time passes before idling. After 3.2 s the splash, with no saved MAC, has moved on
        // to the device search.
        Thread.sleep(3200)
        idle()
        assertEquals(DevicesSearchActivity::class.java.name, shadowOf(search).nextStartedActivity.component!!.className)
    }

    /**
     * Clicks a time row, takes the newest dialog as the TimePickerDialog it opened, sets the time
     * and confirms. The minute defaults to 15.
     */
    private fun pick(activity: TimeChooseActivity, row: Int, hour: Int, minute: Int = 15) {
        activity.findViewById<android.view.View>(row).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Reads every schedule row as columns 1 to 4 (column 0 is skipped); use closes the cursor.
     */
    private fun schedule() = context.contentResolver.query(MiBandContract.ScheduleTimeTable.CONTENT_URI, null, null, null, null)!!.use {
        // generateSequence stops at the first null, which comes when moveToNext has no row left.
        generateSequence { if (it.moveToNext()) (1..4).map { c -> it.getInt(c) } else null }.toList()
    }

    @Test
    fun quietHoursAreSavedOnlyWhenTheyStartBeforeTheyEnd() {
        // The seeded end is 22:00, so a start of 22:15 below falls after it.
        insert(MiBandContract.ScheduleTimeTable.CONTENT_URI, "hours_from" to 8, "minutes_from" to 0, "hours_to" to 22, "minutes_to" to 0)
        // A tap before the stored times have loaded opens no picker.
        val early = Robolectric.buildActivity(TimeChooseActivity::class.java).create().get()
        early.findViewById<android.view.View>(R.id.time_choose_rl_time_from).performClick()
        assertNull(ShadowDialog.getLatestDialog())

        val chooser = Robolectric.buildActivity(TimeChooseActivity::class.java).setup()
        val activity = chooser.get()
        waitUntil { (activity.findViewById(R.id.time_choose_tv_time_from) as TextView).text == "08:00" }

        // 22:15 to 22:00 starts after it ends. Save shows a toast and the screen stays open.
        pick(activity, R.id.time_choose_rl_time_from, 22)
        assertEquals("22:15", (activity.findViewById(R.id.time_choose_tv_time_from) as TextView).text)
        shadowOf(activity).clickMenuItem(R.id.menu_settings_save)
        assertEquals(context.getString(R.string.text_select_correct_time), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // An equal start and end is refused; a window inside one hour is saved.
        pick(activity, R.id.time_choose_rl_time_from, 9, 30)
        // 9:30 to 9:30 is the second refusal, which brings the toast count to 2.
        pick(activity, R.id.time_choose_rl_time_to, 9, 30)
        shadowOf(activity).clickMenuItem(R.id.menu_settings_save)
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)

        // 9:10 to 9:50 is accepted. The activity finishes, and the table then holds exactly this
        // one row.
        pick(activity, R.id.time_choose_rl_time_from, 9, 10)
        pick(activity, R.id.time_choose_rl_time_to, 9, 50)
        shadowOf(activity).clickMenuItem(R.id.menu_settings_save)
        assertTrue(activity.isFinishing)
        waitUntil { schedule() == listOf(listOf(9, 10, 9, 50)) }

        // The screen lives through the empty table that it may see while Save replaces the row.
        context.contentResolver.delete(MiBandContract.ScheduleTimeTable.CONTENT_URI, null, null)
        // Twenty rounds of 100 ms sleep and an idle give the observer time to react to the empty
        // table. The screen must keep showing 09:10.
        repeat(20) { Thread.sleep(100); idle() }
        assertEquals("09:10", (activity.findViewById(R.id.time_choose_tv_time_from) as TextView).text)
    }

    @Test
    fun aNotificationActionOpensTheMainScreenInANewTask() {
        // An actionId of 0 is the action that opens the main screen.
        LocalNotificationReceiver().onReceive(context,
                Intent(LocalNotificationReceiver.NOTIFICATION_ACTION).putExtra("actionId", 0))
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(context).broadcastIntents.last().action)
        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // Only the NEW_TASK bit is masked out, so other flags may also be set. Android requires
        // this flag to start an activity from a receiver's non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
