/*
 * Checks how launcher apps become rows in the apps table and how app rules are added, listed,
 * toggled and deleted, all under Robolectric. install() registers a package, an optional icon
 * drawable and a launcher ResolveInfo with the shadow package manager. AppsParseTask and
 * AppSelectionActivity read these back, and apps() reads the resulting apps table. rule() seeds
 * app and rule rows directly. openRules() opens MainActivity on the notifications tab and keeps
 * its controller in main, so close() can tear it down both mid-test and after each test.
 */
package com.solrelix.mibandcontrol.android.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.insert
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.rows
import com.solrelix.mibandcontrol.android.text
import com.solrelix.mibandcontrol.android.ui.apps.AppNotificationDetailsActivity
import com.solrelix.mibandcontrol.android.ui.apps.AppSelectionActivity
import com.solrelix.mibandcontrol.android.ui.apps.AppsParseTask
import com.solrelix.mibandcontrol.android.ui.notifications.NotificationsFragment
import com.solrelix.mibandcontrol.android.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppRulesTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set by openRules(); stays null when a test never opens MainActivity.
     */
    private var main: ActivityController<MainActivity>? = null

    @After
    fun close() {
        // The isDestroyed check lets a test call close() itself and the runner call it again
        // without destroying twice.
        main?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
    }

    /**
     * Runs everything queued on the main looper, so posted UI work such as fragment transactions
     * is done before the next read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** An app with a launcher activity, as the phone's package manager lists it. */
    private fun install(pkg: String, label: String, bitmapIcon: Boolean = true, layered: Boolean = false) {
        // With bitmapIcon false both the application and its activity report icon 0, so no icon
        // resource is given.
        val app = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label; icon = if (bitmapIcon) R.drawable.ic_calls else 0 }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        // A plain bitmap icon, or one layer of it; without one, Android's default (adaptive) app icon.
        val bitmap = BitmapDrawable(context.resources, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // The drawable is tied to resource id 1 of pkg, the same id the activity's icon uses
        // below; layered wraps the same 8 by 8 bitmap in a LayerDrawable.
        if (bitmapIcon) shadowOf(context.packageManager).addDrawableResolution(pkg, 1,
                if (layered) LayerDrawable(arrayOf(bitmap)) else bitmap)
        val info = ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app; icon = if (bitmapIcon) 1 else 0 }
        }
        // Listing the app for the MAIN plus LAUNCHER intent is what puts it among launchable apps.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
    }

    /**
     * Rows are sorted by package_name and the first column is skipped, leaving six strings per
     * app: package, name, category, icon path, selected, colour.
     */
    private fun apps() = context.contentResolver.query(MiBandContract.AppsTable.CONTENT_URI, null, null, null, "package_name")!!.use {
        // generateSequence ends at the first null, which comes once moveToNext fails.
        generateSequence { if (it.moveToNext()) (1..6).map { c -> it.getString(c) } else null }.toList()
    }

    private fun parse() {
        // Set by the callback whatever isSucessfull says; waitUntil only waits for the task to
        // report back.
        var done = false
        AppsParseTask(context, object : AppsParseTask.AppParserCallback {
            override fun appParsedSuccess(isSucessfull: Boolean) { done = true }
        }).execute()
        waitUntil { done }
    }

    @Test
    fun installedAppsAreStoredOnceWithTheirDefaultsApplied() {
        install("com.android.messaging", "SMS")
        install("com.example.chat", "Chat", layered = true)
        parse()
        // A second parse must not add rows, so the count below also checks there are no
        // duplicates.
        parse()
        // This app is a launcher app too.
        val stored = apps().filter { it[0] != context.packageName }
        // Three rows: the two installed apps plus this test's own application package.
        assertEquals(3, apps().size)
        // package, name, category, icon path, selected, colour
        val iconPath = context.filesDir.absolutePath + "/icons/com_android_messaging.png"
        // The messaging package is stored with a name, category and colour 3 that differ from its
        // SMS label, so a known package gets defaults applied; icon files are named after the
        // package, with dots as underscores, under filesDir/icons.
        assertEquals(listOf("com.android.messaging", "Messages", "Messaging", iconPath, "0", "3"), stored[0])
        // An unknown package keeps its label, an empty category, colour 1 and is_selected 0.
        assertEquals(listOf("com.example.chat", "Chat", "", context.filesDir.absolutePath + "/icons/com_example_chat.png", "0", "1"), stored[1])
        // Non-empty PNGs for both the plain and the layered icon show that each kind is written
        // out as a file.
        assertTrue(File(iconPath).length() > 0)
        assertTrue(File(context.filesDir, "icons/com_example_chat.png").length() > 0)
    }

    @Test
    fun addingAnAppCreatesItsDefaultRuleAndOpensIt() {
        // The only melody has _id 2; the new rule is expected to point at it.
        insert(MiBandContract.MelodyTable.CONTENT_URI, "_id" to 2, "name" to "Short", "melody" to "0,0")
        install("com.example.chat", "Chat")
        // Mail has no icon of its own, yet an icon file is still expected for it below.
        install("com.example.mail", "Mail", bitmapIcon = false)
        val selection = Robolectric.buildActivity(AppSelectionActivity::class.java).setup().get()
        val list = selection.findViewById(R.id.app_choose_rv_apps) as RecyclerView
        // Three rows, Chat, Mail and this app, filled asynchronously.
        waitUntil { list.adapter!!.itemCount == 3 }
        val row = list.rows().first { it.text(R.id.supported_app_tv_name) == "Mail" }
        row.performClick()

        // Tapping the row starts the details screen, and the started intent carries the new rule's
        // id.
        val details = shadowOf(selection).nextStartedActivity
        assertEquals(AppNotificationDetailsActivity::class.java.name, details.component!!.className)
        val id = details.getIntExtra("appNotificationId", -1)
        val rule = context.contentResolver.query(MiBandContract.AppNotificationsTable.CONTENT_URI, null, "_id = $id", null, null)!!
        rule.moveToFirst()
        assertEquals("com.example.mail", rule.getString(rule.getColumnIndex("app_package_id")))
        assertEquals(2, rule.getInt(rule.getColumnIndex("melody_id")))
        assertEquals(1, rule.getInt(rule.getColumnIndex("is_enabled")))
        rule.close()
        // Index 4 is is_selected: adding the rule marks the app as selected.
        assertEquals(listOf("1"), apps().filter { it[0] == "com.example.mail" }.map { it[4] })
        assertTrue(File(context.filesDir, "icons/com_example_mail.png").length() > 0)

        // A selected app is no longer offered.
        val again = Robolectric.buildActivity(AppSelectionActivity::class.java).setup().get()
        val list2 = again.findViewById(R.id.app_choose_rv_apps) as RecyclerView
        // Only two rows remain, because the selected Mail app is filtered out.
        waitUntil { list2.adapter!!.itemCount == 2 }
        assertFalse(list2.rows().any { it.text(R.id.supported_app_tv_name) == "Mail" })
    }

    /**
     * Seeds a selected app and its rule together, with category "Cat <name>" so the list's
     * category text can be checked.
     */
    private fun rule(id: Int, pkg: String, name: String, enabled: Boolean = true) {
        insert(MiBandContract.AppsTable.CONTENT_URI, "package_name" to pkg, "name" to name, "category" to "Cat $name",
                "icon_path" to "", "is_selected" to true, "color_id" to 1)
        insert(MiBandContract.AppNotificationsTable.CONTENT_URI, "_id" to id, "type" to NotificationType.APPLICATION.ordinal,
                "app_package_id" to pkg, "melody_id" to 1, "is_enabled" to enabled, "is_repeat_enabled" to false, "repeat_counter" to 0)
    }

    private fun openRules(): NotificationsFragment {
        // Inserted on every call, so opening twice in one test leaves two schedule rows.
        insert(MiBandContract.ScheduleTimeTable.CONTENT_URI, "hours_from" to 8, "minutes_from" to 0, "hours_to" to 22, "minutes_to" to 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { main = it }.setup().get()
        // The menu click swaps in the notifications fragment; idle() lets that transaction run
        // before findFragmentById.
        activity.findViewById<View>(R.id.main_menu_tv_notification).performClick()
        idle()
        return activity.fragmentManager.findFragmentById(R.id.main_fragment_container) as NotificationsFragment
    }

    /**
     * Reads is_enabled as an int, 1 or 0.
     */
    private fun enabled(id: Int) = context.contentResolver.query(MiBandContract.AppNotificationsTable.CONTENT_URI, null, "_id = $id",
            null, null)!!.use { it.moveToFirst(); it.getInt(it.getColumnIndex("is_enabled")) }

    @Test
    fun theRulesListShowsNewestFirstTogglesAndDeletesTheSelection() {
        val empty = openRules()
        // With no rules the placeholder shows; close() ends this MainActivity so that the second
        // openRules() starts fresh with the rows below.
        waitUntil { empty.view!!.findViewById<View>(R.id.notifications_tv_placeholder).visibility == View.VISIBLE }
        close()

        rule(1, "com.example.chat", "Chat")
        rule(2, "com.example.mail", "Mail")
        rule(3, "com.example.news", "News", enabled = false)
        val fragment = openRules()
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.notifications_rv)
        waitUntil { list.adapter!!.itemCount == 3 }
        var rows = list.rows()
        // Ids 3, 2, 1 come out as News, Mail, Chat: the highest _id is listed first.
        assertEquals(listOf("News", "Mail", "Chat"), rows.map { it.text(R.id.notifications_item_tv_name) })
        assertEquals("Cat News", rows[0].text(R.id.notifications_item_tv_category))
        assertFalse(rows[0].findViewById<CheckBox>(R.id.notification_item_chb_enabled).isChecked)

        // The checkbox writes through at once, so rule 3 goes from disabled to 1.
        rows[0].findViewById<CheckBox>(R.id.notification_item_chb_enabled).performClick()
        assertEquals(1, enabled(3))

        // Long presses: News and Chat selected, Mail selected and deselected again.
        for (index in listOf(0, 1, 2, 1)) {
            list.rows()[index].performLongClick()
            idle()
        }
        // The snackbar text is text_delete_items formatted with that count.
        assertEquals(context.getString(R.string.text_delete_items).format(2),
                fragment.activity.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString())
        fragment.activity.findViewById<Button>(android.support.design.R.id.snackbar_action).performClick()
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Mail"), list.rows().map { it.text(R.id.notifications_item_tv_name) })
        // apps() is sorted by package, giving chat, mail, news; deleting the Chat and News rules
        // clears their is_selected while Mail stays "1".
        assertEquals(listOf("0", "1", "0"), apps().map { it[4] })
    }
}
