/*
 * Defines the provider authority, the base content URI and, for each table, the column-name
 * strings and the content URIs that clients pass to the provider. Each table object builds its
 * CONTENT_URI by appending one path segment to BASE_CONTENT_URI, and the notification tables build
 * join URIs by appending more segments to that. A URI built here resolves in the provider only
 * when its path equals a path the provider registers in its UriMatcher, so these segments must
 * stay in step with the provider's table names.
 */
package com.solrelix.mibandcontrol.android.database

import android.net.Uri

class MiBandContract {
    companion object {
        /**
         * The provider registers every path under this same authority, so changing it here changes
         * which URIs match there.
         */
        val CONTENT_AUTHORITY = "com.solrelix.mibandcontrol.android.provider"
        /**
         * The content scheme plus the authority, with no path; every table URI below extends it.
         */
        val BASE_CONTENT_URI: Uri = Uri.parse("content://" + CONTENT_AUTHORITY)

        /**
         * Private to the contract; only the nested objects read these segments to build their
         * URIs.
         */
        private val appsPath = "apps"
        private val melodyPath = "melody"
        private val vibrationPath = "vibration"
        private val appNotificationsPath = "app_notifications"
        private val historyPath = "history"
        private val callNotificationsPath = "call_notifications"
        private val allCallsNotificationsPath = "all_calls_notifications"
        private val colorsPath = "colors"
        private val scheduleTimePath = "schedule_time"
    }

    object AppsTable {
        val _ID = "_id"
        val PACKAGE_NAME = "package_name"
        val NAME = "name"
        val CATEGORY = "category"
        val ICON_PATH = "icon_path"
        val IS_SELECTED = "is_selected"
        val COLOR_ID = "color_id"

        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath(appsPath).build()
    }

    object ColorsTable {
        val _ID = "_id"
        val COLOR_NAME = "color_name"
        val COLOR_HEX = "color_hex"

        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath(colorsPath).build()
    }

    object MelodyTable {
        val _ID = "_id"
        val NAME = "name"
        val MELODY = "melody"

        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath(melodyPath).build()
    }

    object VibrationTable {
        val _ID = "_id"
        val TYPE = "type"
        val DURATION_TYPE = "duration_type"

        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath(vibrationPath).build()
    }

    object AppNotificationsTable {
        val _ID = "_id"
        val TYPE = "type"
        val APP_PACKAGE = "app_package_id"
        val MELODY_ID = "melody_id"
        val REPEAT_COUNTER = "repeat_counter"
        val IS_ENABLED = "is_enabled"
        val IS_REPEAT_ENABLED = "is_repeat_enabled"

        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath(appNotificationsPath).build()
        /**
         * Gives the path app_notifications/melody/apps/colors; the provider matches all four
         * segments as one code and reads from its app-notifications join source.
         */
        val APP_NOTIFICATIONS_JOIN_URI: Uri = CONTENT_URI.buildUpon()
                .appendPath(melodyPath)
                .appendPath(appsPath)
                .appendPath(colorsPath)
                .build()
    }

    object CallNotificationsTable {
        val _ID = "_id"
        val CONTACT_ID = "contact_id"
        val CONTACT_NAME = "contact_name"
        val CONTACT_PHOTO_URI = "contact_photo_uri"
        val MELODY_ID = "melody_id"
        val REPEAT_COUNTER = "repeat_counter"
        val IS_ENABLED = "is_enabled"
        val IS_REPEAT_ENABLED = "is_repeat_enabled"
        /**
         * Same column name as ALL_CALLS_DELAY_TIME; each names the delay_time column of its own
         * table.
         */
        val CONTACT_DELAY_TIME = "delay_time"
        val COLOR_ID = "color_id"

        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath(callNotificationsPath).build()
        /**
         * Gives the path call_notifications/melody/colors, with no apps segment, unlike the app
         * join.
         */
        val CALL_NOTIFICATIONS_JOIN_URI: Uri = CONTENT_URI.buildUpon()
                .appendPath(melodyPath)
                .appendPath(colorsPath).build()
    }

    object AllCallsNotificationsTable {
        val _ID = "_id"
        val MELODY_ID = "melody_id"
        val REPEAT_COUNTER = "repeat_counter"
        val IS_ENABLED = "is_enabled"
        val IS_REPEAT_ENABLED = "is_repeat_enabled"
        val ALL_CALLS_DELAY_TIME = "delay_time"
        val COLOR_ID = "color_id"

        /**
         * These segments hold only lowercase letters and underscores, so appendEncodedPath yields
         * the same path appendPath would.
         */
        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendEncodedPath(allCallsNotificationsPath).build()
        /**
         * Gives the path all_calls_notifications/melody/colors; the mix of encoded and plain
         * appends gives the same result as plain appends.
         */
        val ALL_CALLS_NOTIFICATIONS_JOIN_URI: Uri = CONTENT_URI.buildUpon()
                .appendEncodedPath(melodyPath)
                .appendPath(colorsPath)
                .build()
    }

    object HistoryTable {
        val _ID = "_id"
        val NOTIFICATION_ID = "notification_id"
        val NOTIFICATION_TYPE = "notification_type"
        val TIME = "time"
        val ICON_PATH = "icon_path"
        val TITLE = "title"

        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath(historyPath).build()
    }

    object ScheduleTimeTable {
        val _ID = "_id"
        /**
         * The schedule stores its start and end as separate hour and minute columns.
         */
        val HOURS_FROM = "hours_from"
        val MINUTES_FROM = "minutes_from"
        val HOURS_TO = "hours_to"
        val MINUTES_TO = "minutes_to"

        val CONTENT_URI: Uri = BASE_CONTENT_URI.buildUpon().appendPath(scheduleTimePath).build()
    }
}
