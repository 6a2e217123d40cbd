/*
 * Seeds default settings on launch, then forwards to the next screen. onCreate writes shared
 * preferences, fills the vibration, melody, color and quiet-hour tables through the content
 * resolver, and adds the default all-calls notification, all on the main thread before the timer
 * is scheduled. Color rows are gathered in pendingOperations by buildColorOperation and written in
 * one batch. A stored device address decides the target: without one the device search screen
 * opens after a delay, otherwise the main screen opens at once.
 */
package com.solrelix.mibandcontrol.android.ui

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.database.MiBandContract.ColorsTable
import com.solrelix.mibandcontrol.android.database.MiBandContract.ScheduleTimeTable
import com.solrelix.mibandcontrol.android.database.MiBandContract.VibrationTable
import com.solrelix.mibandcontrol.android.player.NotificationStoreHolder
import com.solrelix.mibandcontrol.android.ui.search.DevicesSearchActivity
import com.solrelix.mibandcontrol.android.util.AppUtils
import com.solrelix.mibandsdk.model.Vibration
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask

class SplashActivity : AppCompatActivity() {

    /**
     * Collects one insert or update per color from buildColorOperation, and insertDefaultColors
     * applies them together.
     */
    private val pendingOperations = arrayListOf<ContentProviderOperation>()

    // Cancelled with the screen, so a screen made again (after a rotation, say) starts the next one
    // alone, and the timer's thread ends.
    private val timer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // hardcoded needed props
        SharedPrefs.setBooleanProperty(this, R.string.key_is_global_calls_enabled, true)

        // Zero counts as unset, so the first value of the steps_goal array becomes the goal, while
        // a goal the user already chose is kept.
        if (SharedPrefs.getIntProperty(this, R.string.key_steps_day_goal) == 0) {
            val stepsDayGoalItemsValues = resources.getIntArray(R.array.steps_goal)
            SharedPrefs.setIntProperty(this, R.string.key_steps_day_goal, stepsDayGoalItemsValues[0])
        }
        insertDefaultVibrations()
        insertDefaultMelodies()
        insertDefaultColors()
        insertDefaultQuietHours()
        NotificationStoreHolder.createDefaultAllCallsNotification(this)

        val deviceAddress = SharedPrefs.getStringProperty(this, R.string.key_device_mac_address)
        // A null or empty stored address means no band has been chosen yet.
        val isFirstRun = (deviceAddress == null || deviceAddress.isEmpty())
        // On first run the task waits 3000 ms before opening the search screen; otherwise it is
        // scheduled with no delay.
        timer.schedule(StartupTask(isFirstRun), if (isFirstRun) 3000 else 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }

    private inner class StartupTask(val isPrefsEmpty: Boolean) : TimerTask() {

        override fun run() {
            // The TimerTask runs on the timer's own thread, so starting the activity and finishing
            // are posted to the UI thread.
            runOnUiThread {
                val intent = Intent(applicationContext, if (isPrefsEmpty) DevicesSearchActivity::class.java else MainActivity::class.java)
                startActivity(intent)
                // Removes the splash screen so that Back does not return to it.
                finish()
            }
        }
    }

    private fun insertDefaultVibrations() {
        val defaultVibrations = arrayListOf(
                Vibration(Vibration.SegmentType.VIBRATION, Vibration.VibrationDuration.SHORT),
                Vibration(Vibration.SegmentType.VIBRATION, Vibration.VibrationDuration.MEDIUM),
                Vibration(Vibration.SegmentType.VIBRATION, Vibration.VibrationDuration.LONG),
                Vibration(Vibration.SegmentType.PAUSE, Vibration.VibrationDuration.SHORT),
                Vibration(Vibration.SegmentType.PAUSE, Vibration.VibrationDuration.MEDIUM),
                Vibration(Vibration.SegmentType.PAUSE, Vibration.VibrationDuration.LONG)
        )
        // One ContentValues is reused, and each put replaces the same two keys, so every insert
        // carries only the current row.
        val values = ContentValues()
        for (vibration in defaultVibrations) {
            // Stored as enum ordinals, so reordering the enum constants would change what existing
            // rows mean.
            values.put(VibrationTable.TYPE, vibration.type.ordinal)
            values.put(VibrationTable.DURATION_TYPE, vibration.duration.ordinal)
            contentResolver.insert(VibrationTable.CONTENT_URI, values)
        }
    }

    private fun insertDefaultMelodies() {
        // Seeds only when the table has no rows, and a null cursor counts as an empty table.
        val cursor = contentResolver.query(MiBandContract.MelodyTable.CONTENT_URI, null, null, null, null)
        if (cursor != null && cursor.count > 0) {
            cursor.close()
            return
        }
        cursor?.close()

        val melodyNames = arrayListOf("Short", "Double short", "Triple short", "Medium", "Double medium", "Triple medium", "Long", "Double long", "Triple long")
        // Paired with melodyNames by index, so both lists must keep the same length and order.
        val melodyText = arrayListOf("0,0", "0,0;1,0;0,0", "0,0;1,0;0,0;1,0;0,0", "0,1", "0,1;1,1;0,1", "0,1;1,1;0,1;1,1;0,1", "0,2", "0,2;1,2;0,2", "0,2;1,2;0,2;1,2;0,2")

        val values = ContentValues()
        for (i in melodyNames.indices) {
            values.put(MiBandContract.MelodyTable.NAME, melodyNames[i])
            values.put(MiBandContract.MelodyTable.MELODY, melodyText[i])
            contentResolver.insert(MiBandContract.MelodyTable.CONTENT_URI, values)
        }
    }


    private fun insertDefaultQuietHours() {
        val cursor = contentResolver.query(ScheduleTimeTable.CONTENT_URI, null, null, null, null)
        // With a null cursor nothing is inserted. An empty table gets one default window from 8:00
        // to 22:00, and a non-empty one is left as it is.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                cursor.close()
            } else {
                val scheduleTimeTable = ContentValues()
                scheduleTimeTable.put(ScheduleTimeTable.HOURS_FROM, 8)
                scheduleTimeTable.put(ScheduleTimeTable.MINUTES_FROM, 0)
                scheduleTimeTable.put(ScheduleTimeTable.HOURS_TO, 22)
                scheduleTimeTable.put(ScheduleTimeTable.MINUTES_TO, 0)
                contentResolver.insert(ScheduleTimeTable.CONTENT_URI, scheduleTimeTable)
                cursor.close()
            }
        }
    }

    @Throws(JSONException::class)
    private fun insertDefaultColors() {
        val colorsListStr = AppUtils.readFromRawFile(this, R.raw.colors)
        // A malformed raw file throws JSONException out of onCreate.
        val colorsListJson = JSONArray(colorsListStr)
        // An empty array gives an empty range, and the batch below is then applied with no
        // operations.
        for (i in 0..colorsListJson.length() - 1) {
            val colorJson = colorsListJson.getJSONObject(i)
            val operation = buildColorOperation(colorJson)
            pendingOperations.add(operation)
        }
        contentResolver.applyBatch(MiBandContract.CONTENT_AUTHORITY, pendingOperations)
    }

    @Throws(JSONException::class)
    private fun buildColorOperation(colorJson: JSONObject): ContentProviderOperation {
        // Starts as an insert and becomes an update of the row with the same name if one exists,
        // so a rerun changes hex values instead of adding rows.
        var builder = ContentProviderOperation.newInsert(ColorsTable.CONTENT_URI)
        // parse color JSON

        val name = colorJson.getString("name")
        val hex: String = colorJson.getString("color")

        val colorCheckStrRequest = ColorsTable.COLOR_NAME + " = ?"

        // ask database if color already exist
        val cursor = contentResolver.query(ColorsTable.CONTENT_URI, null, colorCheckStrRequest, arrayOf(name), null)

        // if color exists, then change operation type to UPDATE
        if (cursor != null && cursor.count > 0) {
            builder = ContentProviderOperation.newUpdate(ColorsTable.CONTENT_URI)
            builder.withSelection(colorCheckStrRequest, arrayOf(name))
        }
        cursor.close()

        // Set after the insert-or-update choice, so both kinds of operation carry the name and
        // hex.
        builder.withValue(ColorsTable.COLOR_NAME, name)
        builder.withValue(ColorsTable.COLOR_HEX, hex)

        return builder.build()
    }

}
