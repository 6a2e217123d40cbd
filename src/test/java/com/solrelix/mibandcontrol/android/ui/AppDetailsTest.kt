package com.solrelix.mibandcontrol.android.ui

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrelix.mibandcontrol.android.CommandHost
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.choose
import com.solrelix.mibandcontrol.android.column
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.insert
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.service.MiBandCommandService.VibrationSubCommand
import com.solrelix.mibandcontrol.android.ui.apps.AppNotificationDetailsActivity
import com.solrelix.mibandcontrol.android.pairedBand
import com.solrelix.mibandcontrol.android.waitUntil
import com.solrelix.stubs.StandInBand
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppDetailsTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var band: StandInBand
    /**
     * Used with band to check which vibration sub-command a click led to.
     */
    private val host = CommandHost()
    private val uri = MiBandContract.AppNotificationsTable.CONTENT_URI

    @Before
    fun setUp() {
        band = pairedBand()
        insert(MiBandContract.MelodyTable.CONTENT_URI, "_id" to 1, "name" to "Short", "melody" to "0,0")
        insert(MiBandContract.MelodyTable.CONTENT_URI, "_id" to 2, "name" to "Double", "melody" to "0,0;1,0;0,0")
        insert(MiBandContract.ColorsTable.CONTENT_URI, "_id" to 1, "color_name" to "Red", "color_hex" to "#FF0000")
        // color_id 1 points at the Red row above, which is what the colour name view is expected
        // to show.
        insert(MiBandContract.AppsTable.CONTENT_URI, "package_name" to "com.example.chat", "name" to "Chat", "category" to "",
                "icon_path" to "", "is_selected" to true, "color_id" to 1)
        // The rule starts enabled, without repeats and on melody 1, so each click in the first
        // test changes a known value; repeat_counter 0 shows as text_no_repeats.
        insert(uri, "_id" to 5, "type" to NotificationType.APPLICATION.ordinal, "app_package_id" to "com.example.chat",
                "melody_id" to 1, "is_enabled" to true, "is_repeat_enabled" to false, "repeat_counter" to 0)
    }

    private fun open(): AppNotificationDetailsActivity {
        val intent = Intent(context, AppNotificationDetailsActivity::class.java)
                .putExtra("isEdit", true).putExtra("appNotificationId", 5)
        val activity = Robolectric.buildActivity(AppNotificationDetailsActivity::class.java, intent).setup().get()
        // The rule and app load asynchronously; waiting for the app name in the title keeps later
        // reads from seeing an unfilled layout.
        waitUntil { (activity.findViewById(R.id.app_details_tv_title) as TextView).text == "Chat" }
        return activity
    }

    /**
     * Reads one column of rule 5 as text, so booleans come back as "0" or "1" and ids as digit
     * strings.
     */
    private fun stored(column: String) = column(uri, "_id = 5", column)

    @Test
    fun everyChangeIsWrittenAtOnceAndTheMelodiesPlayOnTheBand() {
        val activity = open()
        assertEquals("Short", (activity.findViewById(R.id.app_details_tv_melody_name) as TextView).text)
        assertEquals(context.getString(R.string.text_no_repeats), (activity.findViewById(R.id.app_details_tv_repeat_counter) as TextView).text)
        assertEquals("Red", (activity.findViewById(R.id.app_details_tv_color_name) as TextView).text)

        // Each checkbox click is stored at once with no save step: is_enabled goes from true to
        // "0", is_repeat_enabled from false to "1".
        activity.findViewById<View>(R.id.app_details_chb_global).performClick()
        activity.findViewById<View>(R.id.app_details_chb_repeat).performClick()
        assertEquals("0", stored("is_enabled"))
        assertEquals("1", stored("is_repeat_enabled"))

        // A tapped melody previews on the band; Cancel keeps the stored one, Accept stores it.
        activity.choose(R.id.app_details_rl_melody, "melodyDialog", R.id.select_melody_rv, 1, R.id.select_melody_btn_cancel)
        host.plays(band, VibrationSubCommand.MELODY_PREVIEW)
        assertEquals("1", stored("melody_id"))
        // Picking row 1 and accepting stores melody_id 2, the Double melody, and previews it
        // again.
        activity.choose(R.id.app_details_rl_melody, "melodyDialog", R.id.select_melody_rv, 1, R.id.select_melody_btn_accept)
        host.plays(band, VibrationSubCommand.MELODY_PREVIEW)
        assertEquals("2", stored("melody_id"))

        // Row 5 of the repeat list stores repeat_counter 5, so here the row index and the stored
        // count match.
        activity.choose(R.id.app_details_rl_repeat, "repeatDialog", R.id.select_repeat_rv, 5, R.id.select_repeat_btn_accept)
        assertEquals("5", stored("repeat_counter"))

        activity.findViewById<View>(R.id.app_details_rl_color).performClick()
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast())

        // The test button sends the notification preview, a different sub-command from the melody
        // picker's MELODY_PREVIEW.
        activity.findViewById<View>(R.id.app_details_tv_test).performClick()
        host.plays(band, VibrationSubCommand.NOTIFICATION_MELODY_PREVIEW)
    }

    @Test
    fun theIconMovesFromTheTappedRowToItsPlace() {
        // The bundle gives the tapped row's icon on screen: left 300, top 700, 40 by 40.
        val viewInfo = Bundle().apply { putInt("left", 300); putInt("top", 700); putInt("width", 40); putInt("height", 40) }
        val intent = Intent(context, AppNotificationDetailsActivity::class.java)
                .putExtra("isEdit", true).putExtra("appNotificationId", 5).putExtra("viewInfoExtra", viewInfo)
        // Only create() runs here, so the pre-draw listener below is attached before the first
        // frame.
        val controller = Robolectric.buildActivity(AppNotificationDetailsActivity::class.java, intent).create()
        val icon = controller.get().findViewById(R.id.app_details_iv_app_icon) as ImageView
        // Where the icon is drawn first: over the tapped row's icon.
        var firstDrawn: List<Int>? = null
        icon.viewTreeObserver.addOnPreDrawListener {
            val location = IntArray(2)
            icon.getLocationOnScreen(location)
            // Only the first pre-draw is kept; later frames of the move would show the icon part
            // of the way along.
            if (firstDrawn == null) firstDrawn = location.toList()
            // Returning true lets every draw go ahead.
            true
        }
        controller.start().resume().visible()
        // Two seconds of main-looper time let the move animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // At its first draw the icon sits over the row's icon at 300, 700; at the end its
        // translation is back to zero, so it rests at its layout place.
        assertEquals(listOf(300, 700), firstDrawn)
        assertEquals(listOf(0f, 0f), listOf(icon.translationX, icon.translationY))
    }
}
