/*
 * Builds the settings screen and keeps it in step with stored preferences. onCreateView binds the
 * row and checkbox views, then onActivityCreated fills them from SharedPrefs (no-sound flag,
 * schedule flag, step goal, device address) and attaches the click and check handlers. Checkbox
 * toggles and chosen goals are written straight back through SharedPrefs. The schedule time under
 * its row comes from a CursorLoader on the schedule table. All handlers share the view fields, so
 * those must be bound in onCreateView before onActivityCreated or any callback reads them.
 */
package com.solrelix.mibandcontrol.android.ui.settings

import android.app.Fragment
import android.app.LoaderManager
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView

import com.solrelix.mibandcontrol.android.EventBusProvider
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.database.MiBandContract.ScheduleTimeTable
import com.solrelix.mibandcontrol.android.event.DeviceHelper

class SettingsFragment : Fragment() {

    /**
     * These are lateinit fields bound in onCreateView, so reading one before that call throws.
     */
    private lateinit var scheduleRow: RelativeLayout
    private lateinit var scheduleTimeView: TextView

    private lateinit var goalRow: RelativeLayout
    private lateinit var goalValueView: TextView

    private lateinit var noSoundModeCheckBox: CheckBox
    private lateinit var scheduleCheckBox: CheckBox

    private lateinit var disconnectRow: RelativeLayout
    private lateinit var disconnectMacView: TextView

    /**
     * Takes the value picked in the goal dialog, refreshes the subtitle and stores the value. It
     * also re-binds the row click so the next dialog opens on the new goal rather than the one
     * captured in onActivityCreated.
     */
    private val goalSelectionHandler = object : SelectGoalDialogFragment.OnGoalSelectedListener {

        override fun onGoalSelected(goal: Int) {
            // For a goal of 8000, the subtitle reads 8000, a space, then the text_steps string.
            goalValueView.text = goal.toString() + " " + getString(R.string.text_steps)

            goalRow.setOnClickListener {
                showGoalDialog(goal)
            }

            SharedPrefs.setIntProperty(activity, R.string.key_steps_day_goal, goal)
        }

    }

    /**
     * Feeds the schedule subtitle: the CursorLoader queries every column of
     * ScheduleTimeTable.CONTENT_URI, and onLoadFinished formats the first row.
     */
    private val loaderCallbacks = object : LoaderManager.LoaderCallbacks<Cursor> {

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor>? {
            // Without an attached activity there is no context for the loader, so null is
            // returned.
            return if (activity != null && !isDetached) {
                CursorLoader(activity, ScheduleTimeTable.CONTENT_URI, null, null, null, null)
            } else {
                null
            }
        }

        override fun onLoadFinished(loader: Loader<Cursor>?, cursor: Cursor) {
            // Only the first row is read, and its four values go to the format string in the order
            // from-hours, from-minutes, to-hours, to-minutes.
            cursor.moveToFirst()

            val hoursFrom = cursor.getInt(cursor.getColumnIndex(ScheduleTimeTable.HOURS_FROM))
            val minutesFrom = cursor.getInt(cursor.getColumnIndex(ScheduleTimeTable.MINUTES_FROM))

            val hoursTo = cursor.getInt(cursor.getColumnIndex(ScheduleTimeTable.HOURS_TO))
            val minutesTo = cursor.getInt(cursor.getColumnIndex(ScheduleTimeTable.MINUTES_TO))

            // getString needs the fragment to be attached, so the subtitle is updated only while
            // it still is.
            if (activity != null && !isDetached) {
                scheduleTimeView.text = String.format(getString(R.string.text_schedule_time_format), hoursFrom, minutesFrom, hoursTo, minutesTo)
            }
        }

        override fun onLoaderReset(loader: Loader<Cursor>?) {

        }

    }

    private val noSoundModeListener = object : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            SharedPrefs.setBooleanProperty(activity, R.string.key_is_no_sound_mode_on, isChecked)
        }

    }

    private val scheduleModeListener = object : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            SharedPrefs.setBooleanProperty(activity, R.string.key_is_schedule_mode_on, isChecked)
        }

    }

    /**
     * Only looks up and keeps the views; their contents and listeners are set in
     * onActivityCreated.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_settings, container, false) ?: return null

        noSoundModeCheckBox = view.findViewById(R.id.settings_no_sound_mode_chb) as CheckBox
        scheduleCheckBox = view.findViewById(R.id.settings_schedule_chb) as CheckBox

        goalRow = view.findViewById(R.id.settings_goal_rl) as RelativeLayout
        goalValueView = view.findViewById(R.id.settings_goal_tv_subtitle) as TextView

        scheduleRow = view.findViewById(R.id.settings_schedule_rl) as RelativeLayout
        scheduleTimeView = view.findViewById(R.id.settings_schedule_tv_subtitle) as TextView

        disconnectRow = view.findViewById(R.id.settings_disconnect_rl) as RelativeLayout
        disconnectMacView = view.findViewById(R.id.settings_disconnect_tv_subtitle) as TextView

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val isNoSound = SharedPrefs.getBooleanProperty(activity, R.string.key_is_no_sound_mode_on)
        val isSchedule = SharedPrefs.getBooleanProperty(activity, R.string.key_is_schedule_mode_on)
        val goal = SharedPrefs.getIntProperty(activity, R.string.key_steps_day_goal)
        val macAddress = SharedPrefs.getStringProperty(activity, R.string.key_device_mac_address)

        // The stored states are applied before the check listeners are attached, so this initial
        // set does not write the same values back to SharedPrefs.
        noSoundModeCheckBox.isChecked = isNoSound
        scheduleCheckBox.isChecked = isSchedule
        goalValueView.text = goal.toString() + " " + getString(R.string.text_steps)
        disconnectMacView.text = getString(R.string.text_mac, macAddress)

        // The lambda captures the goal read above; goalSelectionHandler replaces this listener
        // whenever a new goal is chosen.
        goalRow.setOnClickListener {
            showGoalDialog(goal)
        }

        noSoundModeCheckBox.setOnCheckedChangeListener(noSoundModeListener)
        scheduleCheckBox.setOnCheckedChangeListener(scheduleModeListener)

        scheduleRow.setOnClickListener {
            openTimeChooser()
        }

        disconnectRow.setOnClickListener {
            postDisconnectEvent()
        }

        // Uses loader id 0 on the activity's LoaderManager. If a loader with that id already
        // exists, it is reused and its last result is redelivered instead of a new query.
        activity.loaderManager.initLoader(0, null, loaderCallbacks)
    }

    private fun openTimeChooser() {
        val intent = Intent(activity, TimeChooseActivity::class.java)
        startActivity(intent)
    }

    /**
     * The current goal goes into the arguments under "selectedGoal". The handler is set on the
     * dialog instance directly before it is shown with the "goalDialog" tag.
     */
    private fun showGoalDialog(currentValue: Int) {
        val args = Bundle()
        args.putInt("selectedGoal", currentValue)

        val selectGoalDialogFragment = SelectGoalDialogFragment()
        selectGoalDialogFragment.arguments = args
        selectGoalDialogFragment.setGoalSelectedCallback(goalSelectionHandler)
        selectGoalDialogFragment.show(fragmentManager, "goalDialog")
    }

    /**
     * Posts a new DeviceHelper instance to EventBusProvider.eventBus for its subscribers to act
     * on.
     */
    private fun postDisconnectEvent() {
        EventBusProvider.eventBus.post(DeviceHelper())
    }

}
