/*
 * Follows an incoming call. The phone-state broadcast makes the app register CallStateListener
 * with TelephonyManager, and each state the shadow sets reaches it. On ringing, the app matches
 * the number to a contact rule or falls back to the all-calls rule with _id -1. It writes a
 * history row and starts MiBandCommandService, while idle or offhook starts the stop sub-command.
 * All starts run through one CommandHost, so the service keeps its state between them.
 */
package com.solrelix.mibandcontrol.android.receiver

import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.solrelix.mibandcontrol.android.CommandHost
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.SharedPrefs
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.insert
import com.solrelix.mibandcontrol.android.model.NotificationType
import com.solrelix.mibandcontrol.android.service.MiBandCommandService.VibrationSubCommand
import com.solrelix.mibandcontrol.android.telephony.CallStateListener
import com.solrelix.mibandcontrol.android.pairedBand
import com.solrelix.mibandcontrol.android.waitUntil
import com.solrelix.stubs.StandInBand
import com.solrelix.stubs.StandInContacts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {

    private val context = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private lateinit var band: StandInBand
    private val host = CommandHost()

    @Before
    fun setUp() {
        // The listener is one object for the whole process: a call left ringing by another test ends.
        CallStateListener.getInstance(context).onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, null)
        band = pairedBand()
        // Contact id 5 matches the rule's contact_id. The number is stored with spaces, while the
        // calls below ring it without them.
        StandInContacts.install().add(5, "Ann", "+44 20 7946 0000", "content://photos/ann")
        insert(MiBandContract.MelodyTable.CONTENT_URI, "_id" to 1, "name" to "Short", "melody" to "0,0")
        insert(MiBandContract.CallNotificationsTable.CONTENT_URI, "_id" to 3, "contact_id" to 5, "contact_name" to "Ann",
                "contact_photo_uri" to "content://photos/ann", "melody_id" to 1, "repeat_counter" to 0, "is_enabled" to true,
                "is_repeat_enabled" to false, "color_id" to 1, "delay_time" to 0)
        insert(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, "_id" to -1, "melody_id" to 1, "repeat_counter" to 0,
                "delay_time" to 0, "is_enabled" to true, "is_repeat_enabled" to false, "color_id" to 1)
        context.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        // The listener is registered in response to the broadcast, so the test waits until the
        // shadow holds it before setting any call state.
        waitUntil { telephony.listener != null }
        // Drains the starts recorded during setup, so each test sees only the starts its own call
        // states cause.
        while (shadowOf(context).nextStartedService != null) continue
    }

    private fun history() = context.contentResolver.query(MiBandContract.HistoryTable.CONTENT_URI, null, null, null, null)!!.use {
        generateSequence { if (it.moveToNext()) listOf(it.getString(it.getColumnIndex("title")),
                it.getInt(it.getColumnIndex("notification_id")), it.getInt(it.getColumnIndex("notification_type"))) else null }.toList()
    }

    private fun vibrations() = band.written(StandInBand.ALERT_LEVEL).count { it.single() == 1.toByte() }

    /**
     * Drains every recorded start, in order, and maps each sub-command ordinal to the enum.
     */
    private fun started() = generateSequence { shadowOf(context).nextStartedService }
            .map { VibrationSubCommand.values()[it.getIntExtra("vibrationSubCommandId", -1)] }.toList()

    @Test
    fun aRingingContactPlaysItsRuleAndOffhookStopsIt() {
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+442079460000")
        // The history row is there right after setCallState, with no wait, and carries the
        // contact's name, rule id 3 and the CALL type.
        assertEquals(listOf(listOf("Ann", 3, NotificationType.CALL.ordinal)), history())
        val play = host.runStarted()
        assertEquals(3, play.getIntExtra("notificationId", -1))
        waitUntil { vibrations() == 1 }

        // Offhook starts STOP_NOTIFICATION_MELODY. The log is cleared before the stop runs, so
        // every write checked afterwards comes from the stop, and all of them must be 0.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null)
        band.clearWritten()
        assertEquals(VibrationSubCommand.STOP_NOTIFICATION_MELODY.ordinal,
                host.runStarted().getIntExtra("vibrationSubCommandId", -1))
        waitUntil { band.written(StandInBand.ALERT_LEVEL).isNotEmpty() }
        assertTrue(band.written(StandInBand.ALERT_LEVEL).all { it.single() == 0.toByte() })
    }

    @Test
    fun unknownAndHiddenNumbersFallToTheAllCallsRule() {
        // A number that no contact has and a hidden null number both fall to the all-calls rule.
        // Each logs text_incoming_call with id -1, and the idle between them adds a stop, giving
        // play, stop, play.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100")
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null)
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, null)
        val incoming = listOf(context.getString(R.string.text_incoming_call), -1, NotificationType.CALL.ordinal)
        assertEquals(listOf(incoming, incoming), history())
        assertEquals(listOf(VibrationSubCommand.ALL_CALLS_NOTIFICATION_MELODY_PLAY, VibrationSubCommand.STOP_NOTIFICATION_MELODY,
                VibrationSubCommand.ALL_CALLS_NOTIFICATION_MELODY_PLAY), started())
    }

    @Test
    fun theSameNumberRingingAgainIsHandledOnce() {
        // Three ringing states with the same number and no idle between them give one history row
        // and one play.
        repeat(3) { telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+442079460000") }
        assertEquals(1, history().size)
        assertEquals(listOf(VibrationSubCommand.NOTIFICATION_MELODY_PLAY), started())
    }

    @Test
    fun noSoundModeLogsTheCallButPlaysNothing() {
        // Both the contact's number and the unknown number are logged, yet no start is recorded.
        SharedPrefs.setBooleanProperty(context, R.string.key_is_no_sound_mode_on, true)
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+442079460000")
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100")
        assertEquals(2, history().size)
        assertEquals(emptyList<VibrationSubCommand>(), started())
    }

    @Test
    fun theContactsDelayPassesBeforeTheMelody() {
        // A delay_time of 1 on rule 3 must keep the first vibration at least 900 ms after the
        // start is run.
        val values = android.content.ContentValues().apply { put("delay_time", 1) }
        context.contentResolver.update(MiBandContract.CallNotificationsTable.CONTENT_URI, values, "_id = 3", null)
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+442079460000")
        host.runStarted()
        val start = System.currentTimeMillis()
        waitUntil { vibrations() == 1 }
        assertTrue(System.currentTimeMillis() - start >= 900)
    }
}
