/*
 * Answers contacts queries from an in-memory row list; add numbers the rows from 1 upward, and
 * query matches them by filter number or by id.
 */
package com.solrelix.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.robolectric.Robolectric

/**
 * Stand-in for the phone's contacts, a host service that is not rebuilt here. It answers, from the
 * rows its caller gives, the two queries the app makes under the contacts authority: the phone
 * number filter lookup (Phone.CONTENT_FILTER_URI/number) and a picked phone row
 * (Phone.CONTENT_URI/id).
 */
class StandInContacts : ContentProvider() {

    companion object {
        /** Registers a stand-in under the contacts authority and returns it. */
        fun install(): StandInContacts = Robolectric.setupContentProvider(StandInContacts::class.java, ContactsContract.AUTHORITY)

        private val columns = arrayOf(Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI)

        private fun digits(number: String) = number.filter { it.isDigit() }
    }

    private class Row(val id: Long, val contactId: Int, val name: String, val number: String, val photo: String?)

    private val rows = mutableListOf<Row>()

    /** Adds a contact's phone row and returns its URI, as a contact picker would hand it back. */
    fun add(contactId: Int, name: String, number: String, photo: String? = null): Uri {
        val row = Row(rows.size + 1L, contactId, name, number, photo)
        rows.add(row)
        return ContentUris.withAppendedId(Phone.CONTENT_URI, row.id)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor {
        val key = uri.lastPathSegment.orEmpty()
        val found = if (uri.pathSegments.contains("filter")) {
            // Matches only when the digit strings are equal, unlike the platform's loose
            // phone-number matching; projection, selection and sort order are ignored.
            rows.filter { digits(it.number) == digits(key) }
        } else {
            rows.filter { it.id.toString() == key }
        }
        val cursor = MatrixCursor(columns)
        found.forEach { cursor.addRow(arrayOf<Any?>(it.id, it.contactId, it.name, it.number, it.photo)) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
            throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
            throw UnsupportedOperationException()
}
