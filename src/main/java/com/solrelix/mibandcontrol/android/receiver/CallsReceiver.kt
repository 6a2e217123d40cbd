/*
 * When a broadcast arrives and a device MAC address is stored in preferences, the listener from
 * CallStateListener.getInstance is registered with the TelephonyManager for call-state changes.
 */
package com.solrelix.mibandcontrol.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.telephony.CallStateListener

class CallsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null) {
            val macAddress = SharedPrefs.getStringProperty(context, R.string.key_device_mac_address)
            // With a null or empty stored address the receiver does nothing, so calls are watched
            // only after a device address has been saved.
            if (!macAddress.isNullOrEmpty()) {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val callListener = CallStateListener.getInstance(context)
                telephonyManager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        }
    }
}
