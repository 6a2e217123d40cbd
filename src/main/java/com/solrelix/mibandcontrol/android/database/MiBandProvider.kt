/*
 * Serves the contract's content URIs from the SQLite database opened through DatabaseHelper. A
 * UriMatcher turns each registered path into an integer code, and a code-to-name map turns that
 * code into a table name. Query, update and delete go through buildQuery and a SelectionBuilder,
 * which maps the three join codes to join sources, while insert writes straight to the mapped
 * name. Every write notifies observers of the URI it was given, and every query cursor watches
 * that same URI.
 */
package com.solrelix.mibandcontrol.android.database

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.solrelix.mibandcontrol.android.database.DatabaseHelper.DatabaseTables
import kotlin.properties.Delegates

class MiBandProvider : ContentProvider() {
    private val loggingEnabled = true
    private val logTag: String = MiBandProvider::class.java.name
    /**
     * Set in onCreate; reading it before then throws IllegalStateException from the notNull
     * delegate.
     */
    private var database: DatabaseHelper by Delegates.notNull()

    /**
     * Lazy so it is built on first use, after the codes declared at the bottom of the class are
     * initialised; built eagerly here, it would read them before their initialisers run and see 0.
     */
    private val mapIdsToTables: Map<Int, String> by lazy {
        mapOf(
                APPS to DatabaseTables.APPS,
                MELODY to DatabaseTables.MELODY,
                VIBRATION to DatabaseTables.VIBRATION,
                APP_NOTIFICATIONS to DatabaseTables.APP_NOTIFICATIONS,
                APP_NOTIFICATIONS_JOIN to (DatabaseTables.APP_NOTIFICATIONS + "/"
                        + DatabaseTables.MELODY + "/"
                        + DatabaseTables.APPS + "/"
                        + DatabaseTables.COLORS),
                COLORS to DatabaseTables.COLORS,
                HISTORY to DatabaseTables.HISTORY,
                CALL_NOTIFICATIONS to DatabaseTables.CALL_NOTIFICATIONS,
                ALL_CALLS_NOTIFICATIONS to DatabaseTables.ALL_CALLS_NOTIFICATIONS,
                CALL_NOTIFICATIONS_JOIN to (DatabaseTables.CALL_NOTIFICATIONS + "/"
                        + DatabaseTables.MELODY + "/"
                        + DatabaseTables.COLORS),
                ALL_CALLS_NOTIFICATIONS_JOIN to (DatabaseTables.ALL_CALLS_NOTIFICATIONS + "/"
                        + DatabaseTables.MELODY + "/"
                        + DatabaseTables.COLORS),
                SCHEDULE_TIME to DatabaseTables.SCHEDULE_TIME
        )
    }

    /**
     * Registers each map value as a path under the contract authority, with its key as the code; a
     * join path such as app_notifications/melody/apps/colors must match in full, and unknown URIs
     * give NO_MATCH, which has no map entry.
     */
    private val uriMatcher: UriMatcher by lazy {
        UriMatcher(UriMatcher.NO_MATCH).apply {
            val authority = MiBandContract.CONTENT_AUTHORITY
            mapIdsToTables.keys.forEach { addURI(authority, mapIdsToTables[it], it) }
        }
    }

    override fun onCreate(): Boolean {
        database = DatabaseHelper(context)
        return true
    }

    /**
     * No MIME type is reported for any URI.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        if (loggingEnabled) Log.d(logTag, "delete: $uri")

        val db = database.writableDatabase

        val builder: SelectionBuilder = buildQuery(uri).where(selection, selectionArgs)
        val count = builder.delete(db)

        // Notifies observers even when count is 0.
        context.getContentResolver().notifyChange(uri, null)

        return count
    }

    override fun insert(uri: Uri, values: ContentValues): Uri? {
        if (loggingEnabled) Log.d(logTag, "insert: $uri, values= $values")

        val db = database.writableDatabase
        val resolver = context.getContentResolver()

        // An unregistered URI gives NO_MATCH, which is absent from the map, so the elvis throws.
        val match = uriMatcher.match(uri)
        val listSelector = mapIdsToTables[match]
                ?: throw UnsupportedOperationException("Insert Uri not matched: $uri")

        // insertOrThrow throws SQLException when the insert fails, which skips notifyChange; the
        // new row id is discarded.
        db.insertOrThrow(listSelector, null, values)
        resolver.notifyChange(uri, null)

        // Returns the URI it was given, with no row id appended.
        return uri
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        if (loggingEnabled) Log.d(logTag, "query:" + uri)

        val db = database.writableDatabase
        val builder = buildQuery(uri).where(selection, selectionArgs)
        val cursor = builder.query(db, projection, sortOrder)
        val cr = context.contentResolver
        // Ties the cursor to the queried URI, so a notifyChange on that URI from insert, update or
        // delete reaches this cursor's observers.
        cursor.setNotificationUri(cr, uri)

        return cursor
    }

    override fun update(uri: Uri, values: ContentValues, selection: String?, selectionArgs: Array<out String>?): Int {
        if (loggingEnabled) Log.d(logTag, "update: $uri, values= $values")

        val db = database.writableDatabase

        val builder: SelectionBuilder = buildQuery(uri).where(selection, selectionArgs)
        val count = builder.update(db, values)
        context.getContentResolver().notifyChange(uri, null)

        return count
    }

    // Join codes resolve to their join tables; every other code to its mapped table.
    private fun buildQuery(uri: Uri): SelectionBuilder {
        // run returns the table(...) result of the chosen branch, which the callers extend with
        // where; join codes use the DatabaseTables *_JOIN sources rather than the slash path
        // registered for matching.
        return SelectionBuilder().run {
            val match = uriMatcher.match(uri)

            when {
                (match == APP_NOTIFICATIONS_JOIN) -> {
                    table(DatabaseTables.APP_NOTIFICATIONS_JOIN)
                }
                (match == CALL_NOTIFICATIONS_JOIN) -> {
                    table(DatabaseTables.CALL_NOTIFICATIONS_JOIN)
                }
                (match == ALL_CALLS_NOTIFICATIONS_JOIN) -> {
                    table(DatabaseTables.ALL_CALLS_NOTIFICATIONS_JOIN)
                }
                else -> {
                    table(mapIdsToTables[match]
                            ?: throw UnsupportedOperationException("Uri not matched for query builder: $uri"))
                }
            }
        }
    }

    /**
     * Each value is a mapIdsToTables key and one path's matcher code, so values must stay
     * distinct; mapOf keeps only the last entry for a repeated key.
     */
    val APPS = 101
    val MELODY = 102
    val VIBRATION = 103
    val APP_NOTIFICATIONS = 104
    val APP_NOTIFICATIONS_JOIN = 105
    val HISTORY = 106
    val CALL_NOTIFICATIONS = 107
    val CALL_NOTIFICATIONS_JOIN = 108
    val ALL_CALLS_NOTIFICATIONS = 109
    val ALL_CALLS_NOTIFICATIONS_JOIN = 110
    val COLORS = 111
    val SCHEDULE_TIME = 112
}
