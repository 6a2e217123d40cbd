/*
 * Robolectric tests of the first screen. They launch SplashActivity, count the rows and
 * preferences it seeds through the app's provider, and check which activity it starts. A saved MAC
 * address makes the splash move on to MainActivity at once. Without one it waits before opening
 * DevicesSearchActivity, so those tests let real time pass and then run the main looper.
 */
package com.solrelix.mibandcontrol.android

import android.os.Looper
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.ui.MainActivity
import com.solrelix.mibandcontrol.android.ui.SplashActivity
import com.solrelix.mibandcontrol.android.ui.search.DevicesSearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Returns the number of rows the provider's query yields and closes the cursor afterwards; a
     * null cursor fails the test through the !!.
     */
    private fun count(uri: android.net.Uri, selection: String? = null): Int =
            context.contentResolver.query(uri, null, selection, null, null)!!.use { it.count }

    @Test
    fun firstLaunchSeedsTheDatabaseAndOpensTheSearch() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()

        assertEquals(6, count(MiBandContract.VibrationTable.CONTENT_URI))
        assertEquals(9, count(MiBandContract.MelodyTable.CONTENT_URI))
        assertEquals(5, count(MiBandContract.ColorsTable.CONTENT_URI))
        assertEquals(1, count(MiBandContract.ScheduleTimeTable.CONTENT_URI))
        assertEquals(1, count(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, "_id = -1"))
        assertEquals(context.resources.getIntArray(R.array.steps_goal)[0],
                SharedPrefs.getIntProperty(context, R.string.key_steps_day_goal))
        assertEquals(true, SharedPrefs.getBooleanProperty(context, R.string.key_is_global_calls_enabled))

        // Turned during the splash: the search still opens once.
        controller.recreate()
        // Real time must pass for the splash's delay before idle() runs whatever it posted to the
        // main looper.
        Thread.sleep(3200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DevicesSearchActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun secondLaunchAddsNoSeedRows() {
        // With a band paired the splash moves on at once, so no timer outlives the test.
        SharedPrefs.setStringProperty(context, R.string.key_device_mac_address, "88:0F:10:00:00:01")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The second launch runs the seeding step again, so the same counts as after one launch
        // mean that seeding adds nothing when rows already exist. The all-calls count below has no
        // selection, so it also proves there is no second row under any _id.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(6, count(MiBandContract.VibrationTable.CONTENT_URI))
        assertEquals(9, count(MiBandContract.MelodyTable.CONTENT_URI))
        assertEquals(5, count(MiBandContract.ColorsTable.CONTENT_URI))
        assertEquals(1, count(MiBandContract.ScheduleTimeTable.CONTENT_URI))
        assertEquals(1, count(MiBandContract.AllCallsNotificationsTable.CONTENT_URI))
    }

    @Test
    fun savedMacOpensTheMainScreenAtOnce() {
        SharedPrefs.setStringProperty(context, R.string.key_device_mac_address, "88:0F:10:00:00:01")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
