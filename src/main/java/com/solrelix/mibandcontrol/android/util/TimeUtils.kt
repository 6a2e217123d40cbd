/*
 * Time helpers built on the default Calendar. formatDate labels a timestamp as today, yesterday or
 * a full date. isCurrentTimeInScheduleTime reads the first schedule row through loadSchedule and
 * tests whether the present moment falls between its start and end times on the current day.
 * isToday and isYesterday bound a calendar day from its first to its last millisecond.
 */
package com.solrelix.mibandcontrol.android.util

import android.content.Context
import com.solrelix.mibandcontrol.android.R
import com.solrelix.mibandcontrol.android.database.MiBandContract
import com.solrelix.mibandcontrol.android.model.QuietHours
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class TimeUtils {

    companion object {

        fun formatDate(context: Context, time: Long): String {

            // Both formats use the default locale and time zone. A timestamp at 14:05 today
            // becomes "14:05 " followed by the text_today string.
            val timeFormat = SimpleDateFormat("HH:mm")
            val dateFormat = SimpleDateFormat("HH:mm, dd.MM.yyyy")

            val date = Date(time)
            // Today is tested first. Anything older than yesterday, or later than today, gets the
            // full "HH:mm, dd.MM.yyyy" form.
            return when {
                (isToday(time)) -> timeFormat.format(date) + " " + context.getString(R.string.text_today)
                (isYesterday(time)) -> timeFormat.format(date) + " " + context.getString(R.string.text_yesterday)
                else -> dateFormat.format(date)
            }
        }

        private fun isToday(time: Long): Boolean {

            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val begin = calendar.timeInMillis
            // Only the time fields change, so end is 23:59:59.999 of the same day, and the
            // inclusive range covers the whole day.
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            calendar.set(Calendar.MILLISECOND, 999)
            val end = calendar.timeInMillis

            return time in begin..end
        }

        private fun isYesterday(time: Long): Boolean {

            val calendar = Calendar.getInstance()
            // Steps back 86,400,000 ms to land on the previous day, then takes that day's bounds
            // the same way isToday does.
            calendar.timeInMillis = System.currentTimeMillis() - (24 * 3600 * 1000)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val begin = calendar.timeInMillis
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            calendar.set(Calendar.MILLISECOND, 999)
            val end = calendar.timeInMillis

            return time in begin..end
        }

        fun isCurrentTimeInScheduleTime(context: Context): Boolean {
            val quietHours = loadSchedule(context)
            if (quietHours != null) {
                val currentTime = System.currentTimeMillis()
                val calendar = Calendar.getInstance()
                // The start and end are placed on today's date. With a range of 09:30 to 18:00 and
                // a current time of 12:00, currentTime lies between them and the result is true.
                calendar.set(Calendar.HOUR_OF_DAY, quietHours.hoursFrom)
                calendar.set(Calendar.MINUTE, quietHours.minutesFrom)
                calendar.set(Calendar.SECOND, 0)
                val timeFrom = calendar.timeInMillis
                calendar.set(Calendar.HOUR_OF_DAY, quietHours.hoursTo)
                calendar.set(Calendar.MINUTE, quietHours.minutesTo)
                calendar.set(Calendar.SECOND, 0)
                val timeTo = calendar.timeInMillis
                return currentTime in timeFrom..timeTo
            }

            // With no stored schedule, or a null cursor, the result is false.
            return false
        }

        private fun loadSchedule(context: Context): QuietHours? {
            val contentResolver = context.contentResolver
            // Only the first row is read; any further rows are ignored.
            val cursor = contentResolver.query(MiBandContract.ScheduleTimeTable.CONTENT_URI, null, null, null, null)
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close()
                    return null
                }
                val hoursFrom = cursor.getInt(cursor.getColumnIndex(MiBandContract.ScheduleTimeTable.HOURS_FROM))
                val hoursTo = cursor.getInt(cursor.getColumnIndex(MiBandContract.ScheduleTimeTable.HOURS_TO))
                val minutesFrom = cursor.getInt(cursor.getColumnIndex(MiBandContract.ScheduleTimeTable.MINUTES_FROM))
                val minutesTo = cursor.getInt(cursor.getColumnIndex(MiBandContract.ScheduleTimeTable.MINUTES_TO))
                cursor.close()
                return QuietHours(hoursFrom, hoursTo, minutesFrom, minutesTo)
            }
            return null
        }
    }
}
