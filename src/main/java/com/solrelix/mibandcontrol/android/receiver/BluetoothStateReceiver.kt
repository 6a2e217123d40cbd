/*
 * Turns the system's Bluetooth adapter state broadcasts into BluetoothState events on the shared
 * event bus, so subscribers learn when the radio is fully on or off.
 */
package com.solrelix.mibandcontrol.android.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.solrelix.mibandcontrol.android.EventBusProvider
import com.solrelix.mibandcontrol.android.event.BluetoothState

class BluetoothStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return

        // Only the final states post an event. The turning-on and turning-off states, and a
        // missing extra (read as -1), post nothing.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
            BluetoothAdapter.STATE_OFF -> EventBusProvider.eventBus.post(BluetoothState(false))
            BluetoothAdapter.STATE_ON -> EventBusProvider.eventBus.post(BluetoothState(true))
        }
    }
}
