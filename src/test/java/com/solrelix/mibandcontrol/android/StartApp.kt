/*
 * Drives one navigation step of the app under Robolectric. start() launches the splash, waits out
 * its delay, and builds whichever activity the splash asked for from the recorded intent. It then
 * prints the visible texts of both screens as texts collects them.
 */
package com.solrelix.mibandcontrol.android

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solrelix.mibandcontrol.android.ui.SplashActivity
import com.solrelix.stubs.StandInBand
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start example, not a test: does the launcher's part on a fresh install. It starts
 * SplashActivity with the stand-in band in range, lets the clock run, starts the activity that the
 * splash opens and prints what it shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // The band (the stand-in in stubs/) is in range, and Bluetooth is on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        StandInBand().putInRange()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Started " + splash.javaClass.simpleName + ": " + texts(splash.window.decorView))

        Thread.sleep(3200)
        shadowOf(Looper.getMainLooper()).idle()

        // The recorded intent is reused to build the next activity, so its extras reach it; if the
        // splash started nothing, the !! fails.
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val nextClass = Class.forName(next.component!!.className) as Class<Activity>
        val opened = Robolectric.buildActivity(nextClass, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Opened " + nextClass.simpleName + ": " + texts(opened.window.decorView))
    }

    /**
     * Walks the view tree depth-first in child order. A hidden group drops its whole subtree
     * because the visibility check comes first, and empty TextViews, Buttons included, add
     * nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
