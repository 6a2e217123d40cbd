/*
 * Shows a fitness band's battery level, step count, calories and elapsed time above an embedded
 * history list, and keeps the info panel hidden behind a progress bar until data arrives. Data is
 * fetched in a fixed chain: onResume asks MiBandCommandService for the battery level, the
 * BatteryStatus event handler then asks for steps, and the StepsInfo handler fills the indicators
 * and hides the loading state. Event handlers are registered on the event bus in onActivityCreated
 * and unregistered in onDestroy. The info panel follows the history list's scrolling through a
 * listener handed to HistoryFragment.
 */
package com.solrelix.mibandcontrol.android.ui.dashboard

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrelix.mibandcontrol.android.EventBusProvider
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.event.BatteryStatus
import com.solrelix.mibandcontrol.android.event.StepsInfo
import com.solrelix.mibandcontrol.android.model.MessageException
import com.solrelix.mibandcontrol.android.service.MiBandCommandService
import com.solrelix.mibandcontrol.android.ui.history.HistoryFragment
import com.solrelix.mibandcontrol.android.ui.widget.BatteryLevelView
import com.solrelix.mibandcontrol.android.ui.widget.CaloriesIndicatorView
import com.solrelix.mibandcontrol.android.ui.widget.LoadingProgressBar
import com.solrelix.mibandcontrol.android.ui.widget.StepsIndicatorView
import com.solrelix.mibandcontrol.android.ui.widget.TimeIndicatorView
import com.solrelix.mibandcontrol.android.util.AppUtils
import com.solrelix.mibandsdk.callback.ValueUpdateListener
import com.solrelix.mibandsdk.listener.ConnectionListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DashboardFragment : Fragment() {

    private lateinit var batteryView: BatteryLevelView

    private lateinit var stepsView: StepsIndicatorView
    private lateinit var kilocaloriesView: CaloriesIndicatorView
    private lateinit var elapsedTimeView: TimeIndicatorView
    private lateinit var tvSteps: TextView
    private lateinit var tvGoals: TextView
    private lateinit var tvCalories: TextView
    private lateinit var tvElapsedTime: TextView

    private lateinit var rlMiBandInfo: RelativeLayout
    private lateinit var progressBar: LoadingProgressBar

    private lateinit var historyFragment: HistoryFragment

    private var handler: Handler? = null

    /**
     * Daily step goal, passed as the second value to every indicator; it stays 0 until
     * onActivityCreated reads it from SharedPrefs.
     */
    private var stepsGoal = 0

    /**
     * Shifts the info panel up by the list's scroll offset with zero duration so it tracks the
     * list at once, e.g. an offset of 120f gives translationY of -120.
     */
    private val scrollListener = object : HistoryFragment.ScrollRecyclerViewListener {
        override fun move(offset: Float) {
            rlMiBandInfo.animate().run {
                translationY(-offset)
                duration = 0
            }
        }
    }

    /**
     * Posted with a delay from onResume while Bluetooth is still being switched on, so the battery
     * request is sent only after that wait.
     */
    private val batteryRequestRunnable = Runnable {
        requestBatteryLevel()
        handler?.removeCallbacks {}
    }

    private val stepsListener = object : ValueUpdateListener {
        override fun onUpdate(steps: Int) {
            activity?.runOnUiThread {
                tvSteps.text = steps.toString()
                stepsView.setValues(steps, stepsGoal)
            }
        }
    }

    private val connectionListener = object : ConnectionListener {
        override fun onConnected() {
        }

        override fun onDisconnected() {
        }

        override fun onDiscoveredSuccess() {
            requestBatteryLevel()
        }

        override fun onDiscoveredFailure() {
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no inflater this returns null before any view field is assigned.
        val rootView = inflater?.inflate(R.layout.fragment_dashboard, container, false) ?: return null
        batteryView = rootView.findViewById(R.id.dashboard_battery_lvl) as BatteryLevelView
        tvSteps = rootView.findViewById(R.id.dashboard_tv_steps) as TextView
        stepsView = rootView.findViewById(R.id.dashboard_steps_indicator) as StepsIndicatorView
        tvGoals = rootView.findViewById(R.id.dashboard_tv_your_goals_value) as TextView
        kilocaloriesView = rootView.findViewById(R.id.dashboard_indicator_calories) as CaloriesIndicatorView
        elapsedTimeView = rootView.findViewById(R.id.dashboard_indicator_elapsed_time) as TimeIndicatorView
        tvElapsedTime = rootView.findViewById(R.id.dashboard_tv_elapsed_time) as TextView
        tvCalories = rootView.findViewById(R.id.dashboard_tv_calories) as TextView
        rlMiBandInfo = rootView.findViewById(R.id.dashboard_rl_info) as RelativeLayout
        progressBar = rootView.findViewById(R.id.dashboard_info_loading_pb) as LoadingProgressBar
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The goal is loaded before any steps event can arrive, so indicators are scaled against
        // the saved value rather than 0.
        stepsGoal = SharedPrefs.getIntProperty(activity, R.string.key_steps_day_goal)
        tvGoals.text  = stepsGoal.toString()
        historyFragment = HistoryFragment()
        historyFragment.setOnScrollRecyclerViewListener(scrollListener)
        // Tells HistoryFragment, under the key "isPaddingEnabled", to enable its padding.
        historyFragment.arguments = Bundle().apply {
            putBoolean("isPaddingEnabled", true)
        }
        fragmentManager.beginTransaction()
                .replace(R.id.dashboard_history_fragment_container, historyFragment)
                .commit()
        // The panel starts hidden and stays so until the first StepsInfo event calls hideLoading.
        showLoading()
        // Registration comes after the views are bound, because the subscriber methods write to
        // them.
        EventBusProvider.eventBus.register(this)
    }

    override fun onResume() {
        super.onResume()
        try {
            // Returns true when Bluetooth is being turned on; in that case the request waits,
            // otherwise it is sent right away.
            if (AppUtils.switchOnBluetoothIfRequired()) {
                // Bluetooth is being switched on, so the request is delayed
                handler = Handler(Looper.getMainLooper())
                // Fixed 2000 ms delay on the main looper before requesting the battery level.
                handler?.postDelayed(batteryRequestRunnable, 2000)
            } else {
                requestBatteryLevel()
            }
        } catch (mex: MessageException) {
            // On failure only a log entry is written and no battery request is sent, so the
            // loading state remains.
            Log.e("BluetoothSwitch", "Unable turn on bluetooth", mex)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onActivityCreated so the event bus stops calling into
        // this fragment.
        EventBusProvider.eventBus.unregister(this)
    }

    private fun requestBatteryLevel() {
        // The command travels as the enum's ordinal in an Int extra.
        sendCommand(MiBandCommandService.Command.GET_BATTERY.ordinal)
    }

    private fun sendCommand(command: Int) {
        // When the fragment has no activity nothing is sent and the chain of requests stops.
        activity?.let {
            val intent = Intent(it, MiBandCommandService::class.java)
            intent.putExtra("command", command)
            // Each call starts the service with a new intent carrying the "command" extra.
            it.startService(intent)
        }
    }

    /**
     * Runs on the main thread; after showing the battery level it asks for steps, so the steps
     * request always follows a battery reply.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGainBatteryLevel(event: BatteryStatus) {
        batteryView.setBatteryLevelPercentage(event.batteryLevel)
        sendCommand(MiBandCommandService.Command.GET_STEPS.ordinal)
    }

    /**
     * Final step of the chain, run on the main thread: fills all indicators from one step count
     * and reveals the panel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGainStepsCount(event: StepsInfo) {
        tvSteps.text = event.steps.toString()
        stepsView.setValues(event.steps, stepsGoal)
        kilocaloriesView.setValues(event.steps, stepsGoal)
        elapsedTimeView.setValues(event.steps, stepsGoal)
        // The calories and elapsed-time texts are read from the indicators after setValues, so
        // this must stay after those calls.
        tvCalories.text = getString(R.string.text_kcal, kilocaloriesView.kilocalories)
        tvElapsedTime.text = getString(R.string.text_elapsed, elapsedTimeView.getElapsedTime())
        hideLoading()
    }

    private fun showLoading() {
        // Covers every child of the info panel; with no children the range is empty and only the
        // progress bar changes.
        for (idx in 0..rlMiBandInfo.childCount-1) {
            rlMiBandInfo.getChildAt(idx).visibility = View.INVISIBLE
        }
        progressBar.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        for (idx in 0..rlMiBandInfo.childCount-1) {
            rlMiBandInfo.getChildAt(idx).visibility = View.VISIBLE
        }
        progressBar.visibility = View.INVISIBLE
    }
}
