/*
 * Stores the app's settings and notification history in an SQLite schema and passes it to
 * Android's SQLiteOpenHelper, which opens the database file named in the companion object. Each
 * table has its own CREATE TABLE string, held as an instance field. onCreate runs all of them. On
 * any version change, every table is dropped and onCreate runs again, so stored rows do not
 * survive an upgrade. The nested DatabaseTables object holds the table names shared by these SQL
 * strings, plus prebuilt LEFT JOIN expressions that read notification rows together with their
 * melody and color rows.
 */
package com.solrelix.mibandcontrol.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.solrelix.mibandcontrol.android.database.MiBandContract.AllCallsNotificationsTable as AllCallsEntry
import com.solrelix.mibandcontrol.android.database.MiBandContract.AppsTable as AppColumns
import com.solrelix.mibandcontrol.android.database.MiBandContract.AppNotificationsTable as ApplicationEntry
import com.solrelix.mibandcontrol.android.database.MiBandContract.CallNotificationsTable as CallEntry
import com.solrelix.mibandcontrol.android.database.MiBandContract.ColorsTable as ColorColumns
import com.solrelix.mibandcontrol.android.database.MiBandContract.MelodyTable as MelodyColumns
import com.solrelix.mibandcontrol.android.database.MiBandContract.HistoryTable as NotificationsEntry
import com.solrelix.mibandcontrol.android.database.MiBandContract.ScheduleTimeTable as ScheduleEntry
import com.solrelix.mibandcontrol.android.database.MiBandContract.VibrationTable as VibrationEntry

/**
 * SQLiteOpenHelper calls onCreate when the database is new and onUpgrade when its stored version
 * is lower than DATABASE_VERSION. Both read the SQL strings below, which are property initializers
 * and so are set when the helper is constructed. In the apps table, an insert with an already
 * stored package name is skipped by ON CONFLICT IGNORE, so the first row for a package is kept and
 * never overwritten by an insert.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    // create table sql query
    private val createAppsTable = "CREATE TABLE " + DatabaseTables.APPS + " (" +
                                                    AppColumns._ID + " INTEGER PRIMARY KEY, " +
                                                    AppColumns.PACKAGE_NAME + " TEXT, " +
                                                    AppColumns.NAME + " TEXT, " +
                                                    AppColumns.CATEGORY + " TEXT, " +
                                                    AppColumns.ICON_PATH + " TEXT, " +
                                                    AppColumns.IS_SELECTED + " BOOLEAN, " +
                                                    AppColumns.COLOR_ID + " INTEGER, " +
                                                    "UNIQUE (" + AppColumns.PACKAGE_NAME + ") ON CONFLICT IGNORE);"

    /**
     * The UNIQUE clause covers ID and NAME together, with REPLACE as its conflict action. The ID
     * column is already the integer primary key, that is, the rowid.
     */
    private val createMelodyTable = "CREATE TABLE " + DatabaseTables.MELODY + " (" +
                                                        MelodyColumns._ID + " INTEGER PRIMARY KEY, " +
                                                        MelodyColumns.NAME + " TEXT, " +
                                                        MelodyColumns.MELODY + " TEXT, " +
                                                        "UNIQUE (" + MelodyColumns._ID + "," +
                                                                    MelodyColumns.NAME + ") ON CONFLICT REPLACE);"

    /**
     * Type and duration type form the unique pair, so REPLACE makes an insert of a pair already
     * present delete the old row and keep the new one. Inserting type 1 with duration type 2 twice
     * leaves a single row, the later one.
     */
    private val createVibrationTable = "CREATE TABLE " + DatabaseTables.VIBRATION + " (" +
                                                            VibrationEntry._ID + " INTEGER PRIMARY KEY, " +
                                                            VibrationEntry.TYPE + " INTEGER, " +
                                                            VibrationEntry.DURATION_TYPE + " INTEGER, " +
                                                            "UNIQUE (" + VibrationEntry.TYPE + "," +
                                                            VibrationEntry.DURATION_TYPE + ") ON CONFLICT REPLACE);"

    /**
     * BOOLEAN is not a native SQLite type, so these flag columns get NUMERIC affinity and hold
     * their values as numbers. The UNIQUE clause on _ID sets REPLACE as the conflict action for
     * that index.
     */
    private val createAppNotificationsTable = "CREATE TABLE " + DatabaseTables.APP_NOTIFICATIONS + " (" +
                                                                    ApplicationEntry._ID + " INTEGER PRIMARY KEY, " +
                                                                    ApplicationEntry.TYPE + " INTEGER, " +
                                                                    ApplicationEntry.APP_PACKAGE + " TEXT, " +
                                                                    ApplicationEntry.MELODY_ID + " INTEGER, " +
                                                                    ApplicationEntry.REPEAT_COUNTER + " INTEGER, " +
                                                                    ApplicationEntry.IS_ENABLED + " BOOLEAN, " +
                                                                    ApplicationEntry.IS_REPEAT_ENABLED + " BOOLEAN, " +
                                                            "UNIQUE (" + ApplicationEntry._ID + ") ON CONFLICT REPLACE);"

    // Colors Table
    private val createColorsTable = "CREATE TABLE " + DatabaseTables.COLORS + " (" +
                                            ColorColumns._ID + " INTEGER PRIMARY KEY, " +
                                            ColorColumns.COLOR_NAME + ", " +
                                            ColorColumns.COLOR_HEX + ");"

    // History Table
    private val createHistoryTable = "CREATE TABLE " + DatabaseTables.HISTORY + " (" +
                                                NotificationsEntry._ID + " INTEGER PRIMARY KEY, " +
                                                NotificationsEntry.NOTIFICATION_ID + " INTEGER, " +
                                                NotificationsEntry.NOTIFICATION_TYPE + " INTEGER, " +
                                                NotificationsEntry.TIME + " LONG, " +
                                                NotificationsEntry.ICON_PATH + " TEXT, " +
                                                NotificationsEntry.TITLE + " TEXT, " +
                                                "UNIQUE (" + NotificationsEntry._ID + ") ON CONFLICT REPLACE);"
    // Call Notifications Table
    private val createCallNotificationsTable = "CREATE TABLE " + DatabaseTables.CALL_NOTIFICATIONS + " (" +
                                                        CallEntry._ID + " INTEGER PRIMARY KEY, " +
                                                        CallEntry.CONTACT_ID + " INTEGER, " +
                                                        CallEntry.CONTACT_NAME + " TEXT, " +
                                                        CallEntry.CONTACT_PHOTO_URI + " TEXT, " +
                                                        CallEntry.MELODY_ID + " INTEGER, " +
                                                        CallEntry.REPEAT_COUNTER + " INTEGER, " +
                                                        CallEntry.IS_ENABLED + " BOOLEAN, " +
                                                        CallEntry.IS_REPEAT_ENABLED + " BOOLEAN, " +
                                                        CallEntry.COLOR_ID + " INTEGER, " +
                                                        CallEntry.CONTACT_DELAY_TIME + " INTEGER, " +
                                                        "UNIQUE (" + CallEntry._ID + ") ON CONFLICT REPLACE);"

    // All Calls Notifications Table
    private val createAllCallsNotificationsTable = "CREATE TABLE " + DatabaseTables.ALL_CALLS_NOTIFICATIONS + " (" +
                                                        AllCallsEntry._ID + " INTEGER PRIMARY KEY, " +
                                                        AllCallsEntry.MELODY_ID + " INTEGER, " +
                                                        AllCallsEntry.REPEAT_COUNTER + " INTEGER, " +
                                                        AllCallsEntry.IS_ENABLED + " BOOLEAN, " +
                                                        AllCallsEntry.IS_REPEAT_ENABLED + " BOOLEAN, " +
                                                        AllCallsEntry.COLOR_ID + " INTEGER, " +
                                                        AllCallsEntry.ALL_CALLS_DELAY_TIME + " INTEGER, " +
                                                        "UNIQUE (" + AllCallsEntry._ID + ") ON CONFLICT REPLACE);"

    // Schedule Time Table
    private val createScheduleTimeTable = "CREATE TABLE " + DatabaseTables.SCHEDULE_TIME + " (" +
                                                    ScheduleEntry._ID + " INTEGER PRIMARY KEY, " +
                                                    ScheduleEntry.HOURS_FROM + " INTEGER, " +
                                                    ScheduleEntry.MINUTES_FROM + " INTEGER, " +
                                                    ScheduleEntry.HOURS_TO + " INTEGER, " +
                                                    ScheduleEntry.MINUTES_TO + " INTEGER, " +
                                                    "UNIQUE (" + ScheduleEntry._ID + ") ON CONFLICT REPLACE);"

    /**
     * No foreign keys are declared, so the creation order carries no dependency. Every statement
     * is a plain CREATE TABLE without IF NOT EXISTS, so it throws if the table is still present;
     * this is why onUpgrade drops each table before calling this method.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // create tables
        db.execSQL(createAppsTable)
        db.execSQL(createMelodyTable)
        db.execSQL(createVibrationTable)
        db.execSQL(createAppNotificationsTable)
        // The LONG declared type of the time column maps to NUMERIC affinity in SQLite.
        db.execSQL(createHistoryTable)
        db.execSQL(createCallNotificationsTable)
        db.execSQL(createAllCallsNotificationsTable)
        // The colors table declares its name and hex columns without a type, so SQLite stores
        // whatever value is written to them as given.
        db.execSQL(createColorsTable)
        db.execSQL(createScheduleTimeTable)
    }

    /**
     * Wipes rather than migrates. Whatever oldVersion and newVersion are, every table is dropped
     * and recreated empty, so raising DATABASE_VERSION erases saved apps, contacts, schedules and
     * history. A table added to onCreate also needs a DROP here, or the following onCreate fails
     * because the table already exists.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.d("SN Database", "Updating database from v." + oldVersion + " to v." + newVersion)
        // IF EXISTS lets the drop succeed even when an older schema never had this table.
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseTables.APPS)
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseTables.MELODY)
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseTables.VIBRATION)
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseTables.APP_NOTIFICATIONS)
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseTables.HISTORY)
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseTables.CALL_NOTIFICATIONS)
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseTables.ALL_CALLS_NOTIFICATIONS)
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseTables.COLORS)
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseTables.SCHEDULE_TIME)
        // Recreates all nine tables empty, inside the transaction SQLiteOpenHelper opens around
        // onUpgrade.
        onCreate(db)
    }

    /**
     * Table names and join clauses shared by the CREATE, DROP and query code. Each value is a
     * String built once, when the object is first accessed.
     */
    object DatabaseTables {

        /**
         * The same names are used in onCreate and onUpgrade, so renaming one here changes the
         * table that both create and drop.
         */
        val APPS = "apps"
        val MELODY = "melody"
        val VIBRATION = "vibration"
        val APP_NOTIFICATIONS = "app_notifications"
        val HISTORY = "history"
        val CALL_NOTIFICATIONS = "call_notifications"
        val ALL_CALLS_NOTIFICATIONS = "all_calls_notifications"
        val COLORS = "colors"
        val SCHEDULE_TIME = "schedule_time"

        /**
         * FROM expression for app notifications: it joins melody on the notification's melody ID,
         * apps on the package name, and colors on the app row's color ID. An app notification
         * therefore gets its color through its app, not from a column of its own.
         */
        val APP_NOTIFICATIONS_JOIN: String
        /**
         * FROM expression for per-contact call notifications: it joins melody and colors directly
         * on the call row's own melody ID and color ID.
         */
        val CALL_NOTIFICATIONS_JOIN: String
        /**
         * Same shape as the per-contact join, applied to the single all-calls settings table.
         */
        val ALL_CALLS_NOTIFICATIONS_JOIN: String

        /**
         * The join strings are declared without initializers and assigned here because they need
         * the table names above. Kotlin runs an object's property initializers and init blocks in
         * declaration order, so those names are already set. Every join is a LEFT JOIN, which
         * keeps each notification row even when its melody, app or color row is missing; those
         * columns then read as null. Several joined tables have an _ID column, so a projection
         * must prefix it with its table name, or SQLite reports an ambiguous column name.
         */
        init {

            // join for app notifications
            APP_NOTIFICATIONS_JOIN = APP_NOTIFICATIONS + " LEFT JOIN " +
                    MELODY + " ON " + MELODY + "." + MelodyColumns._ID +
                    " = " + APP_NOTIFICATIONS + "." + ApplicationEntry.MELODY_ID + " LEFT JOIN " +

                    APPS + " ON " + APPS + "." + AppColumns.PACKAGE_NAME +
                    " = " + APP_NOTIFICATIONS + "." + ApplicationEntry.APP_PACKAGE + " LEFT JOIN " +

                    COLORS + " ON " + COLORS + "." + ColorColumns._ID +
                    " = " + APPS + "." + AppColumns.COLOR_ID

            // join for calls notifications
            CALL_NOTIFICATIONS_JOIN = CALL_NOTIFICATIONS + " LEFT JOIN " +
                    MELODY + " ON " + MELODY + "." + MelodyColumns._ID +
                    " = " + CALL_NOTIFICATIONS + "." + CallEntry.MELODY_ID + " LEFT JOIN " +

                    COLORS + " ON " + COLORS + "." + ColorColumns._ID +
                    " = " + CALL_NOTIFICATIONS + "." + CallEntry.COLOR_ID

            // join for all calls notifications
            ALL_CALLS_NOTIFICATIONS_JOIN = ALL_CALLS_NOTIFICATIONS + " LEFT JOIN " +
                    MELODY + " ON " + MELODY + "." + MelodyColumns._ID +
                    " = " + ALL_CALLS_NOTIFICATIONS + "." + AllCallsEntry.MELODY_ID + " LEFT JOIN " +

                    COLORS + " ON " + COLORS + "." + ColorColumns._ID +
                    " = " + ALL_CALLS_NOTIFICATIONS + "." + AllCallsEntry.COLOR_ID

        }
    }

    companion object {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing install, which
         * here deletes all data. A value below the stored version reaches SQLiteOpenHelper's
         * default onDowngrade, which throws because this class does not override it.
         */
        private val DATABASE_VERSION = 35
        /**
         * Changing the file name makes the helper open a new empty database instead of upgrading
         * the existing file.
         */
        private val DATABASE_NAME = "miband.db"
    }
}
