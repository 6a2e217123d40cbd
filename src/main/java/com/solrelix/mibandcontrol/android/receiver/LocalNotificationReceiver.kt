/*
 * Handles the app's own NOTIFICATION_ACTION broadcast. It closes open system dialogs, reads the
 * "actionId" extra as an index into Action and, for OPEN_MAIN_SCREEN, starts MainActivity in a new
 * task.
 */
package com.solrelix.mibandcontrol.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solrelix.mibandcontrol.android.ui.MainActivity

class LocalNotificationReceiver : BroadcastReceiver() {

    private var context: Context? = null

    companion object {
        val NOTIFICATION_ACTION = "com.solrelix.mibandcontrol.android.NOTIFICATION_ACTION"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        if (NOTIFICATION_ACTION == intent.action) {
            // Kept in a field so openMainScreen can start the activity without the context being
            // passed to it.
            this.context = context
            val actionId = intent.getIntExtra("actionId", -1)
            context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            handleAction(actionId, intent)
        }
    }

    private fun handleAction(actionId: Int, intent: Intent) {
        // The extra is an enum ordinal, so 0 maps to OPEN_MAIN_SCREEN, the only constant.
        val action = Action.values()[actionId]
        when(action) {
            Action.OPEN_MAIN_SCREEN -> openMainScreen()
        }
    }

    private fun openMainScreen() {
        val intent = Intent(context, MainActivity::class.java)
        // The activity is started from a receiver's context, which has no activity task of its
        // own, so it needs the new-task flag.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context?.startActivity(intent)
    }

    enum class Action {
        OPEN_MAIN_SCREEN
    }
}
