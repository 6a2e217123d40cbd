/*
 * Reacts to phone call state changes. When a call rings, it looks up the caller among contacts,
 * records the call in the history table and may play a melody. When the call is answered or ends,
 * it stops the melody. The shared context set by getInstance is used by every lookup, insert and
 * melody call, so it must be set before callbacks arrive. lastNumber suppresses repeated ringing
 * callbacks for the same number until the call is answered or ends.
 */
package com.solrelix.mibandcontrol.android.telephony

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.player.MelodyCommands
import com.solrelix.mibandcontrol.android.util.TimeUtils

object CallStateListener : PhoneStateListener() {
    /**
     * Set only through getInstance, and each later call replaces it; lookups and logging return
     * early while it is null.
     */
    private var context: Context? = null
    /**
     * Number of the current ringing call, cleared by resetCall so the next ring for that number is
     * handled again.
     */
    private var lastNumber: String? = null
    private var inCall = false

    // Stores the context used for lookups and returns the shared listener
    fun getInstance(ctx: Context): CallStateListener {
        context = ctx
        return this
    }

    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        super.onCallStateChanged(state, incomingNumber)

        when (state) {
            TelephonyManager.CALL_STATE_IDLE -> {
                resetCall()
                inCall = false
            }
            // Answering stops the ringing melody and clears lastNumber, just as ending the call
            // does.
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                inCall = true
                resetCall()
            }
            TelephonyManager.CALL_STATE_RINGING -> {
                inCall = false
                handleNumber(incomingNumber)
            }
        }
    }

    private fun handleNumber(number: String?) {
        // RINGING can be reported more than once for one call, and a repeat with the same number
        // returns here, so history gets one entry per ring. Two null numbers in a row both pass,
        // since lastNumber is still null after the first.
        if (lastNumber != null && lastNumber.equals(number)) return
        lastNumber = number

        if (context == null || inCall) return

        // Hidden or empty numbers cannot be matched to a contact, so they go straight to the
        // all-calls setting.
        if (number.isNullOrEmpty()) {
            Log.d("Debug", "Global calls first")
            logUnknownCall()
        } else {
            val contactId = findContactId(number)

            // -1 covers several cases: no contact matched, the lookup query failed, or no context
            // was set.
            if (contactId == -1) {
                Log.d("Debug", "ContactID: $contactId Number: $number")
                Log.d("Debug", "Global calls second")
                logUnknownCall()
            } else {
                Log.d("Debug", "Regular calls")
                logContactCall(contactId)
            }
        }
    }

    private fun resetCall() {
        lastNumber = null
        MelodyCommands.stopNotificationMelody(context as Context)
    }

    /**
     * Returns the contact id from the first row of the phone filter lookup. It returns -1 when the
     * number is empty, there is no context, or the query fails or finds nothing.
     */
    private fun findContactId(phone: String?): Int {
        if (phone.isNullOrEmpty()) return -1

        val uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phone))
        val cursor: Cursor?
        val contentResolver = context?.contentResolver ?: return -1

        cursor = contentResolver.query(uri, null, null, null, null) ?: return -1

        if (!cursor.moveToFirst()) {
            cursor.close()

            return -1
        }

        val contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))

        cursor.close()

        return contactId
    }

    private fun logContactCall(contactId: Int) {
        val ctx = context ?: return

        // The per-contact row is chosen by contact id; for contact 42 the selection is the
        // CONTACT_ID column name followed by " = 42".
        val selection = MiBandContract.CallNotificationsTable.CONTACT_ID + " = " + contactId
        val contentResolver = ctx.contentResolver ?: return
        val cursor = contentResolver.query(MiBandContract.CallNotificationsTable.CONTENT_URI, null, selection, null, null) ?: return

        // A contact with no saved row is treated like an unknown caller and falls back to the
        // all-calls setting.
        if (!cursor.moveToFirst()) {
            cursor.close()
            logUnknownCall()
        } else {
            val id = cursor.getInt(cursor.getColumnIndex(MiBandContract.CallNotificationsTable._ID))
            val isEnabled = cursor.getInt(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.IS_ENABLED)) == 1
            val contactName = cursor.getString(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.CONTACT_NAME))
            val iconPath = cursor.getString(cursor.getColumnIndex(MiBandContract.CallNotificationsTable.CONTACT_PHOTO_URI))

            cursor.close()

            val contentValues = ContentValues()
            contentValues.put(MiBandContract.HistoryTable.TITLE, contactName)
            contentValues.put(MiBandContract.HistoryTable.ICON_PATH, iconPath)
            contentValues.put(MiBandContract.HistoryTable.TIME, System.currentTimeMillis())
            contentValues.put(MiBandContract.HistoryTable.NOTIFICATION_ID, id)
            contentValues.put(MiBandContract.HistoryTable.NOTIFICATION_TYPE, NotificationType.CALL.ordinal)

            // History is written before the melody checks, so the call is recorded even when its
            // notification is disabled, sound is off or the time is outside the schedule.
            contentResolver.insert(MiBandContract.HistoryTable.CONTENT_URI, contentValues)

            if (isEnabled && !SharedPrefs.getBooleanProperty(ctx, R.string.key_is_no_sound_mode_on)) {
                // With schedule mode on, the melody plays only inside the scheduled time; with it
                // off, the schedule is ignored.
                if (SharedPrefs.getBooleanProperty(ctx, R.string.key_is_schedule_mode_on) && !TimeUtils.isCurrentTimeInScheduleTime(ctx)) {
                    return
                }

                MelodyCommands.playNotificationMelody(ctx, id, NotificationType.CALL.ordinal)
            }
        }
    }

    private fun logUnknownCall() {
        val ctx = context ?: return
        val contentResolver = ctx.contentResolver
        // Only the first row of this table is read; an empty table means no history entry and no
        // melody.
        val cursor = contentResolver.query(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, null, null, null, null) ?: return

        if (!cursor.moveToFirst()) {
            cursor.close()

            return
        }

        val isEnabled = cursor.getInt(cursor.getColumnIndex(MiBandContract.AllCallsNotificationsTable.IS_ENABLED)) == 1

        cursor.close()

        val contentValues = ContentValues()
        contentValues.put(MiBandContract.HistoryTable.TITLE, ctx.getString(R.string.text_incoming_call))
        contentValues.put(MiBandContract.HistoryTable.TIME, System.currentTimeMillis())
        // -1 as the notification id marks a call not tied to a saved contact row, and no icon path
        // is stored.
        contentValues.put(MiBandContract.HistoryTable.NOTIFICATION_ID, -1)
        contentValues.put(MiBandContract.HistoryTable.NOTIFICATION_TYPE, NotificationType.CALL.ordinal)

        contentResolver.insert(MiBandContract.HistoryTable.CONTENT_URI, contentValues)

        // Same gating as for contacts: the setting is enabled, no-sound mode is off, and the time
        // is within the schedule when schedule mode is on.
        if (!SharedPrefs.getBooleanProperty(ctx, R.string.key_is_no_sound_mode_on) && isEnabled) {
            if (SharedPrefs.getBooleanProperty(ctx, R.string.key_is_schedule_mode_on) && !TimeUtils.isCurrentTimeInScheduleTime(ctx)) {
                return
            }

            MelodyCommands.playAllCallsNotificationMelody(ctx)
        }
    }
}
