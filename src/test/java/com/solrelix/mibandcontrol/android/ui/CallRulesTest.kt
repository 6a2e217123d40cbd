package com.solrelix.mibandcontrol.android.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.solrelix.mibandcontrol.android.CommandHost
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.choose
import com.solrelix.mibandcontrol.android.column
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.insert
import com.solrelix.mibandcontrol.android.rows
import com.solrelix.mibandcontrol.android.service.MiBandCommandService.VibrationSubCommand
import com.solrelix.mibandcontrol.android.text
import com.solrelix.mibandcontrol.android.ui.calls.AllCallsDetailsActivity
import com.solrelix.mibandcontrol.android.ui.calls.CallNotificationDetailsActivity
import com.solrelix.mibandcontrol.android.ui.calls.CallsFragment
import com.solrelix.mibandcontrol.android.pairedBand
import com.solrelix.mibandcontrol.android.waitUntil
import com.solrelix.stubs.StandInBand
import com.solrelix.stubs.StandInContacts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var band: StandInBand
    private val host = CommandHost()
    private val calls = MiBandContract.CallNotificationsTable.CONTENT_URI
    private val allCalls = MiBandContract.AllCallsNotificationsTable.CONTENT_URI
    /**
     * Held so close() can destroy the MainActivity a test opened; null when only a details screen
     * is built.
     */
    private var main: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        band = pairedBand()
        SharedPrefs.setBooleanProperty(context, R.string.key_is_global_calls_enabled, true)
        insert(MiBandContract.MelodyTable.CONTENT_URI, "_id" to 1, "name" to "Short", "melody" to "0,0")
        insert(MiBandContract.MelodyTable.CONTENT_URI, "_id" to 2, "name" to "Double", "melody" to "0,0;1,0;0,0")
        insert(MiBandContract.ColorsTable.CONTENT_URI, "_id" to 1, "color_name" to "Red", "color_hex" to "#FF0000")
        // The all-calls rule lives in its own table under the fixed _id -1 and starts enabled with
        // no delay.
        insert(allCalls, "_id" to -1, "melody_id" to 1, "repeat_counter" to 0, "delay_time" to 0, "is_enabled" to true,
                "is_repeat_enabled" to false, "color_id" to 1)
        insert(MiBandContract.ScheduleTimeTable.CONTENT_URI, "hours_from" to 8, "minutes_from" to 0, "hours_to" to 22, "minutes_to" to 0)
    }

    @After
    fun close() {
        main?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openCalls(): CallsFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { main = it }.setup().get()
        activity.findViewById<View>(R.id.main_menu_tv_calls).performClick()
        // idle() lets the fragment transaction run before the fragment is looked up.
        idle()
        return activity.fragmentManager.findFragmentById(R.id.main_fragment_container) as CallsFragment
    }

    /** Plays the contact picker: it hands back the stand-in's row for the picked contact. */
    private fun pick(fragment: CallsFragment, row: android.net.Uri): Intent {
        val activity = fragment.activity
        fragment.view!!.findViewById<View>(R.id.calls_btn_add).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, request.intent.data)
        // RESULT_OK comes back with the picked row as data; idle() then lets the fragment finish
        // handling it before the started details activity is read.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(row))
        idle()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Name and photo of each rule in _id order, so the first pick comes first.
     */
    private fun rules() = context.contentResolver.query(calls, null, null, null, "_id")!!.use {
        generateSequence { if (it.moveToNext()) listOf(it.getString(it.getColumnIndex("contact_name")),
                it.getString(it.getColumnIndex("contact_photo_uri"))) else null }.toList()
    }

    @Test
    fun contactsArePickedIntoRulesThatToggleAndDelete() {
        val contacts = StandInContacts.install()
        // add returns the row Uri that pick() hands back; Bob is added without a photo.
        val ann = contacts.add(5, "Ann", "555 0100", "content://photos/ann")
        val bob = contacts.add(6, "Bob", "555 0101")
        val fragment = openCalls()
        val view = fragment.view!!
        // No contact rules yet, so the add-contact placeholder shows.
        waitUntil { view.findViewById<View>(R.id.calls_tv_add_contact_placeholder).visibility == View.VISIBLE }

        // The all-calls switch writes the preference and the all-calls row.
        view.findViewById<CheckBox>(R.id.calls_chb_all_calls).performClick()
        assertFalse(SharedPrefs.getBooleanProperty(context, R.string.key_is_global_calls_enabled))
        // One click writes both stores: the preference goes false and row -1 gets is_enabled "0".
        assertEquals("0", column(allCalls, "_id = -1", "is_enabled"))
        view.findViewById<View>(R.id.calls_rl_all_calls).performClick()
        assertEquals(AllCallsDetailsActivity::class.java.name, shadowOf(fragment.activity).nextStartedActivity.component!!.className)

        val opened = pick(fragment, ann)
        assertEquals(CallNotificationDetailsActivity::class.java.name, opened.component!!.className)
        // The id in the intent is the _id of the rule stored for contact 5.
        assertEquals(column(calls, "contact_id = 5", "_id")!!.toInt(), opened.getIntExtra("callNotificationId", -1))
        pick(fragment, bob)
        // A contact without a photo is stored with an empty photo uri.
        assertEquals(listOf(listOf("Ann", "content://photos/ann"), listOf("Bob", "")), rules())

        // The same contact picked again keeps its one rule, with the name and photo refreshed.
        val again = contacts.add(5, "Ann Lee", "555 0100", "content://photos/ann2")
        val reopened = pick(fragment, again)
        // Picking contact 5 again yields the same rule id, and rules() below still holds two rows,
        // so the existing row is updated.
        assertEquals(opened.getIntExtra("callNotificationId", -1), reopened.getIntExtra("callNotificationId", -1))
        assertEquals(listOf(listOf("Ann Lee", "content://photos/ann2"), listOf("Bob", "")), rules())

        val list = view.findViewById<RecyclerView>(R.id.calls_rv)
        // The list refreshes asynchronously, so the wait covers both the count and the refreshed
        // name.
        waitUntil { list.adapter!!.itemCount == 2 && list.rows()[0].text(R.id.list_item_calls_tv_name) == "Ann Lee" }
        // Row 1 is Bob's rule; its checkbox writes is_enabled "0" for contact 6 at once.
        list.rows()[1].findViewById<CheckBox>(R.id.list_item_calls_chb_enabled).performClick()
        assertEquals("0", column(calls, "contact_id = 6", "is_enabled"))

        // Both selected, then deleted.
        for (index in listOf(0, 1)) {
            list.rows()[index].performLongClick()
            idle()
        }
        assertEquals(context.getString(R.string.text_delete_items).format(2),
                fragment.activity.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString())
        fragment.activity.findViewById<Button>(android.support.design.R.id.snackbar_action).performClick()
        // Deletion is asynchronous; the table is expected to end empty.
        waitUntil { rules().isEmpty() }
    }

    @Test
    fun aContactRuleIsEditedOnItsDetailsScreen() {
        // Rule 3 starts enabled, without repeats, on melody 1 with delay 0, so each change below
        // has a known start.
        insert(calls, "_id" to 3, "contact_id" to 5, "contact_name" to "Ann", "contact_photo_uri" to "", "melody_id" to 1,
                "repeat_counter" to 0, "is_enabled" to true, "is_repeat_enabled" to false, "color_id" to 1, "delay_time" to 0)
        val intent = Intent(context, CallNotificationDetailsActivity::class.java).putExtra("callNotificationId", 3)
        val activity = Robolectric.buildActivity(CallNotificationDetailsActivity::class.java, intent).setup().get()
        waitUntil { (activity.findViewById(R.id.contact_details_tv_title) as TextView).text == "Ann" }
        // A delay of 0 is shown through text_notify_format.
        assertEquals(String.format(context.getString(R.string.text_notify_format), 0),
                (activity.findViewById(R.id.contact_details_tv_notify_value) as TextView).text)

        activity.findViewById<View>(R.id.contact_details_chb_global).performClick()
        activity.findViewById<View>(R.id.contact_details_chb_repeat).performClick()
        activity.choose(R.id.contact_details_rl_melody, "melodyDialog", R.id.select_melody_rv, 1, R.id.select_melody_btn_accept)
        host.plays(band, VibrationSubCommand.MELODY_PREVIEW)
        activity.choose(R.id.contact_details_rl_repeat, "repeatDialog", R.id.select_repeat_rv, 2, R.id.select_repeat_btn_accept)
        // The stored delay is a value from the steps_delay array, not a row index.
        val delays = context.resources.getIntArray(R.array.steps_delay)
        // Cancel after picking row 2 keeps delay_time at 0; the Accept below then stores
        // delays[2].
        activity.choose(R.id.contact_details_rl_notify, "delayDialog", R.id.select_delay_rv, 2, R.id.select_delay_btn_cancel)
        assertEquals("0", column(calls, "_id = 3", "delay_time"))
        activity.choose(R.id.contact_details_rl_notify, "delayDialog", R.id.select_delay_rv, 2, R.id.select_delay_btn_accept)
        // Melody row 1 stores id 2, and repeat row 2 stores repeat_counter 2.
        assertEquals(listOf("0", "1", "2", "2", delays[2].toString()),
                listOf("is_enabled", "is_repeat_enabled", "melody_id", "repeat_counter", "delay_time").map { column(calls, "_id = 3", it) })

        activity.findViewById<View>(R.id.contact_details_rl_color).performClick()
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast())
        // Test plays the rule after its delay.
        context.contentResolver.update(calls, android.content.ContentValues().apply { put("delay_time", 0) }, "_id = 3", null)
        activity.findViewById<View>(R.id.contact_details_tv_test_app).performClick()
        host.plays(band, VibrationSubCommand.NOTIFICATION_MELODY_PREVIEW)
    }

    @Test
    fun theAllCallsRuleIsEditedAndItsTestSetsTheLedFirst() {
        // Built without extras: this screen edits the fixed all-calls row.
        val activity = Robolectric.buildActivity(AllCallsDetailsActivity::class.java).setup().get()
        // The melody name of row -1 showing means the row has loaded.
        waitUntil { (activity.findViewById(R.id.all_calls_details_tv_melody_name) as TextView).text == "Short" }

        // This checkbox writes the same global preference as the calls tab switch.
        activity.findViewById<View>(R.id.all_calls_details_chb_global).performClick()
        assertFalse(SharedPrefs.getBooleanProperty(context, R.string.key_is_global_calls_enabled))
        activity.findViewById<View>(R.id.all_calls_details_chb_repeat).performClick()
        activity.choose(R.id.all_calls_details_rl_melody, "melodyDialog", R.id.select_melody_rv, 1, R.id.select_melody_btn_accept)
        host.plays(band, VibrationSubCommand.MELODY_PREVIEW)
        activity.choose(R.id.all_calls_details_rl_repeat, "repeatDialog", R.id.select_repeat_rv, 4, R.id.select_repeat_btn_accept)
        // Delay row 0 is expected to store 0.
        activity.choose(R.id.all_calls_details_rl_notify, "delayDialog", R.id.select_delay_rv, 0, R.id.select_delay_btn_accept)
        assertEquals(listOf("0", "1", "2", "4", "0"),
                listOf("is_enabled", "is_repeat_enabled", "melody_id", "repeat_counter", "delay_time").map { column(allCalls, "_id = -1", it) })

        activity.findViewById<View>(R.id.all_calls_details_tv_test_app).performClick()
        // This test click starts the command service; runStarted runs that start so the band
        // receives real writes.
        host.runStarted()
        // Waits for a single-byte ALERT_LEVEL write of 1; CONTROLS must then have exactly one
        // write, with the bytes listed.
        waitUntil { band.written(StandInBand.ALERT_LEVEL).any { it.single() == 1.toByte() } }
        assertEquals(listOf<Byte>(14, 6, 5, 0, 1), band.written(StandInBand.CONTROLS).single().toList())
    }
}
