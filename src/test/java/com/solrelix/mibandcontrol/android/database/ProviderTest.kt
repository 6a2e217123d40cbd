/*
 * Exercises the app's content provider through the ContentResolver. It covers insert, query,
 * update and delete on each table URI, and the join URIs that pull in melody, colour and app
 * names. It also checks that an unknown path is refused, how the apps table handles a repeated
 * package, and how SelectionBuilder combines clauses and arguments.
 */
package com.solrelix.mibandcontrol.android.database

import android.content.ContentValues
import android.net.Uri
import com.solrelix.mibandcontrol.android.column
import com.solrelix.mibandcontrol.android.insert
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProviderTest {

    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    private fun count(uri: Uri, selection: String? = null) = resolver.query(uri, null, selection, null, null)!!.use { it.count }

    @Test
    fun everyTableTakesInsertQueryUpdateAndDelete() {
        // Each URI is paired with one column that the loop writes as "1" and then updates to "2".
        val tables = mapOf(
                MiBandContract.AppsTable.CONTENT_URI to "name",
                MiBandContract.MelodyTable.CONTENT_URI to "name",
                MiBandContract.VibrationTable.CONTENT_URI to "type",
                MiBandContract.AppNotificationsTable.CONTENT_URI to "app_package_id",
                MiBandContract.ColorsTable.CONTENT_URI to "color_name",
                MiBandContract.HistoryTable.CONTENT_URI to "title",
                MiBandContract.CallNotificationsTable.CONTENT_URI to "contact_name",
                MiBandContract.AllCallsNotificationsTable.CONTENT_URI to "melody_id",
                MiBandContract.ScheduleTimeTable.CONTENT_URI to "hours_from")
        for ((uri, column) in tables) {
            // The fixed _id 7 lets every step address the same row. After the delete returns 1, an
            // unfiltered count of 0 means the table held only that row.
            insert(uri, "_id" to 7, column to "1")
            assertEquals(uri.toString(), 1, count(uri, "_id = 7"))
            resolver.update(uri, ContentValues().apply { put(column, "2") }, "_id = ?", arrayOf("7"))
            assertEquals(uri.toString(), "2", column(uri, "_id = 7", column))
            assertEquals(1, resolver.delete(uri, "_id = ?", arrayOf("7")))
            assertEquals(0, count(uri))
        }

        // An update with no selection reaches every row.
        insert(MiBandContract.HistoryTable.CONTENT_URI, "title" to "a")
        insert(MiBandContract.HistoryTable.CONTENT_URI, "title" to "b")
        // A null selection updates both rows, and the returned count of changed rows is 2.
        assertEquals(2, resolver.update(MiBandContract.HistoryTable.CONTENT_URI, ContentValues().apply { put("title", "c") }, null, null))
        assertEquals(2, count(MiBandContract.HistoryTable.CONTENT_URI, "title = 'c'"))
    }

    @Test
    fun theJoinPathsBringTheMelodyAppAndColour() {
        // The ids tie the rows together: melody 1, colour 2 and package a.b are what each
        // notification row points at, so every join must resolve "Short" and "Red".
        insert(MiBandContract.MelodyTable.CONTENT_URI, "_id" to 1, "name" to "Short", "melody" to "0,0")
        insert(MiBandContract.ColorsTable.CONTENT_URI, "_id" to 2, "color_name" to "Red", "color_hex" to "#FF0000")
        insert(MiBandContract.AppsTable.CONTENT_URI, "package_name" to "a.b", "name" to "App", "color_id" to 2)
        insert(MiBandContract.AppNotificationsTable.CONTENT_URI, "_id" to 3, "app_package_id" to "a.b", "melody_id" to 1)
        insert(MiBandContract.CallNotificationsTable.CONTENT_URI, "_id" to 4, "melody_id" to 1, "color_id" to 2)
        insert(MiBandContract.AllCallsNotificationsTable.CONTENT_URI, "_id" to -1, "melody_id" to 1, "color_id" to 2)

        val joins = listOf(MiBandContract.AppNotificationsTable.APP_NOTIFICATIONS_JOIN_URI,
                MiBandContract.CallNotificationsTable.CALL_NOTIFICATIONS_JOIN_URI,
                MiBandContract.AllCallsNotificationsTable.ALL_CALLS_NOTIFICATIONS_JOIN_URI)
        for (uri in joins) {
            // The projection uses table-qualified names, so the joined tables are reachable as
            // melody and colors.
            resolver.query(uri, arrayOf("melody.name", "colors.color_name"), null, null, null)!!.use {
                it.moveToFirst()
                assertEquals(uri.toString(), listOf("Short", "Red"), listOf(it.getString(0), it.getString(1)))
            }
        }
        // Only the app notifications join is checked for the apps table's name.
        resolver.query(joins[0], arrayOf("apps.name"), null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("App", it.getString(0))
        }
    }

    @Test(expected = UnsupportedOperationException::class)
    fun anUnknownPathIsRefused() {
        resolver.query(Uri.parse("content://" + MiBandContract.CONTENT_AUTHORITY + "/unknown"), null, null, null, null)
    }

    @Test
    fun theAppsTableIgnoresAPackageStoredTwice() {
        // After the second insert with the same package_name there is still one row, and its name
        // is still "First", so the earlier row wins.
        insert(MiBandContract.AppsTable.CONTENT_URI, "package_name" to "a.b", "name" to "First")
        insert(MiBandContract.AppsTable.CONTENT_URI, "package_name" to "a.b", "name" to "Second")
        assertEquals(1, count(MiBandContract.AppsTable.CONTENT_URI))
        assertEquals("First", column(MiBandContract.AppsTable.CONTENT_URI, "package_name = 'a.b'", "name"))
    }

    @Test
    fun whereClausesJoinWithAndAndArgumentsNeedASelection() {
        // Each where wraps its clause in parentheses and joins the clauses with AND, so the OR in
        // the first clause cannot absorb the third condition; arguments are appended in call
        // order.
        val builder = SelectionBuilder().where("a = ? OR b = ?", arrayOf("1", "2")).where("c = ?", arrayOf("3"))
        assertEquals("(a = ? OR b = ?) AND (c = ?)", builder.getSelection())
        assertEquals(listOf("1", "2", "3"), builder.getSelectionArgs().toList())
        // A null clause adds nothing and yields an empty selection.
        assertEquals("", SelectionBuilder().where(null, null).getSelection())

        // Arguments without a clause throw IllegalArgumentException with this exact message, while
        // an empty clause with no arguments is accepted.
        val refused = try { SelectionBuilder().where("", arrayOf("1")); null } catch (e: IllegalArgumentException) { e }
        assertEquals("Valid selection required when including arguments=", refused?.message)
        assertNull(try { SelectionBuilder().where("", null); null } catch (e: IllegalArgumentException) { e })
    }
}
