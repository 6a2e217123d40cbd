/*
 * Builds intents that ask MiBandCommandService to run vibration commands, and parses melody
 * strings into Vibration lists. Each companion helper sets the "command" extra to the VIBRATE
 * ordinal, picks a sub-command through a VibrationSubCommand ordinal, adds whatever id or colour
 * extras that sub-command carries, and hands the intent to startService. The service has to read
 * the same extra keys and map the ordinals back, so renaming a key or reordering either enum
 * changes what arrives. MelodySender is independent of the intents and only turns a
 * "type,duration;type,duration" string into SDK Vibration objects.
 */
package com.solrelix.mibandcontrol.android.player

import android.content.Context
import android.content.Intent
import com.solrelix.mibandcontrol.android.service.MiBandCommandService
import com.solrelix.mibandsdk.model.Vibration

class MelodyCommands {

    companion object {

        /**
         * Both ids are forwarded unchanged as Int extras for the service to read.
         */
        fun playNotificationMelody(context: Context, notificationId: Int, notificationType: Int) {
            val intent = Intent(context, MiBandCommandService::class.java)
            // Enum ordinals travel as plain Ints, so reordering Command or VibrationSubCommand
            // changes the value the service receives.
            intent.putExtra("command", MiBandCommandService.Command.VIBRATE.ordinal)
            intent.putExtra("vibrationSubCommandId",
                    MiBandCommandService.VibrationSubCommand.NOTIFICATION_MELODY_PLAY.ordinal)
            intent.putExtra("notificationId", notificationId)
            intent.putExtra("notificationType", notificationType)

            context.startService(intent)
        }

        /**
         * It uses the same extras as playNotificationMelody, and only the sub-command id differs.
         */
        fun playNotificationPreviewMelody(context: Context, notificationId: Int, notificationType: Int) {
            val intent = Intent(context, MiBandCommandService::class.java)
            intent.putExtra("command", MiBandCommandService.Command.VIBRATE.ordinal)
            intent.putExtra("vibrationSubCommandId",
                    MiBandCommandService.VibrationSubCommand.NOTIFICATION_MELODY_PREVIEW.ordinal)
            intent.putExtra("notificationId", notificationId)
            intent.putExtra("notificationType", notificationType)

            context.startService(intent)
        }

        /**
         * It sends only the stop sub-command, with no notification id or type extra.
         */
        fun stopNotificationMelody(context: Context) {
            val intent = Intent(context, MiBandCommandService::class.java)
            intent.putExtra("command", MiBandCommandService.Command.VIBRATE.ordinal)
            intent.putExtra("vibrationSubCommandId",
                    MiBandCommandService.VibrationSubCommand.STOP_NOTIFICATION_MELODY.ordinal)

            context.startService(intent)
        }

        /**
         * Unlike the per-notification variants, the all-calls play intent carries no id extra.
         */
        fun playAllCallsNotificationMelody(context: Context) {
            val intent = Intent(context, MiBandCommandService::class.java)
            intent.putExtra("command", MiBandCommandService.Command.VIBRATE.ordinal)
            intent.putExtra("vibrationSubCommandId",
                    MiBandCommandService.VibrationSubCommand.ALL_CALLS_NOTIFICATION_MELODY_PLAY.ordinal)

            context.startService(intent)
        }

        /**
         * Only this helper adds a colorByteArray extra, and callers that omit the argument send
         * the default five-byte array as given.
         */
        fun playAllCallsNotificationPreviewMelody(context: Context, colorByteArray: ByteArray = byteArrayOf(14, 6, 5, 0, 1)) {
            val intent = Intent(context, MiBandCommandService::class.java)
            intent.putExtra("command", MiBandCommandService.Command.VIBRATE.ordinal)
            intent.putExtra("vibrationSubCommandId",
                    MiBandCommandService.VibrationSubCommand.ALL_CALLS_NOTIFICATION_MELODY_PREVIEW.ordinal)

            intent.putExtra("colorByteArray", colorByteArray)
            context.startService(intent)
        }

        /**
         * The melody is chosen directly by melodyId rather than through a notification row.
         */
        fun playPreviewMelody(context: Context, melodyId: Int) {
            val intent = Intent(context, MiBandCommandService::class.java)
            intent.putExtra("command", MiBandCommandService.Command.VIBRATE.ordinal)
            intent.putExtra("vibrationSubCommandId",
                    MiBandCommandService.VibrationSubCommand.MELODY_PREVIEW.ordinal)
            intent.putExtra("melodyId", melodyId)

            context.startService(intent)
        }

    }

    /**
     * Singleton that holds melody-string parsing and sends nothing itself.
     */
    object MelodySender {

        /**
         * For example, "0,1;2,0" yields two Vibrations: type index 0 with duration index 1, then
         * type 2 with duration 0. Each number indexes the SDK enum's values(), so a non-numeric
         * part, a missing second part or an out-of-range index throws. Parts past the second are
         * ignored, and an empty string or a trailing semicolon gives an empty segment that throws
         * on toInt.
         */
        fun decodeMelodyString(melodyString: String): ArrayList<Vibration> {
            val arrayList = arrayListOf<Vibration>()
            val list = melodyString.split(";")//vibrations are separated by semicolon
            for (segment in list) {
                val vibrationInfo = segment.split(",")//vibration info is separated by comma

                val type = Vibration.SegmentType.values()[vibrationInfo[0].toInt()]
                val duration = Vibration.VibrationDuration.values()[vibrationInfo[1].toInt()]

                val vibration = Vibration(type, duration)

                arrayList.add(vibration)
            }
            return arrayList
        }

    }

}
