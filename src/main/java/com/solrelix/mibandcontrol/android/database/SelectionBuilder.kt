package com.solrelix.mibandcontrol.android.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

/**
 * Selection builder class, helper for querys.
 */
class SelectionBuilder {

    private val TAG = "SelectionBuilder"

    private val logEnabled = true

    private val columnMap = hashMapOf<String, String>()
    private var table: String? = null
    private val selection = StringBuilder()
    private val selectionArgs = arrayListOf<String>()

    /**
     * Add selection using raw SQL (optionally using ? for replacement
     * parameters).

     * @param selection SQL where statement
     * *
     * @param selectionArgs Values to substitute for ? parameters
     */
    fun where(selection: String?, selectionArgs: Array<out String>?): SelectionBuilder {
        // A null argument array is treated as empty.
        val args = selectionArgs ?: arrayOf<String>()

        // Arguments without a selection are rejected, because they would have no placeholders to
        // bind to. An empty selection with no arguments is a no-op.
        if (selection == null || selection.isEmpty()) {
            if (args.size > 0) {
                throw IllegalArgumentException("Valid selection required when including arguments=")
            }
        } else {
            // Each clause is wrapped in parentheses and joined with AND, so an OR inside one
            // clause stays local. For example, where("a=? OR b=?", [1,2]) followed by where("c=?",
            // [3]) gives "(a=? OR b=?) AND (c=?)" with args [1,2,3]. Arguments must stay in
            // placeholder order.
            if (this.selection.length > 0) {
                this.selection.append(" AND ")
            }

            this.selection.append("(").append(selection).append(")")
            for (arg in args) {
                this.selectionArgs.add(arg)
            }
        }

        return this
    }

    fun table(table: String): SelectionBuilder {
        this.table = table
        return this
    }

    private fun requireTable() {
        if (table == null) {
            throw IllegalArgumentException("Table not specified")
        }
    }

    /**
     * This returns "" when where() has never added a clause. SQLiteDatabase then omits WHERE
     * entirely, so update and delete affect every row.
     */
    fun getSelection(): String {
        return selection.toString()
    }

    fun getSelectionArgs(): Array<String> {
        return selectionArgs.toTypedArray()
    }

    /**
     * Rewrites the caller's array in place; names without a mapping are left as given.
     */
    private fun mapColumns(columns: Array<String>) {
        for (i in columns.indices) {
            val target = columnMap[columns[i]]
            if (target != null) {
                columns[i] = target
            }
        }
    }

    override fun toString(): String {
        return "SelectionBuilder[table=$table, selection=${getSelection()}, selectionArgs= ${getSelectionArgs().toString()}]"
    }

    /**
     * Execute query

     * @param db SQLiteDatabase
     * *
     * @param columns projection
     * *
     * @param orderBy orderBy
     */
    fun query(db: SQLiteDatabase, columns: Array<String>?, orderBy: String?): Cursor {
        return query(db, columns, null, null, orderBy, null)
    }

    /**
     * Execute query

     * @param db SQLiteDatabase
     * *
     * @param columns projection
     * *
     * @param groupBy groupBy
     * *
     * @param having having
     * *
     * @param orderBy orderBy
     * *
     * @param limit limit
     */
    fun query(db: SQLiteDatabase, columns: Array<String>?, groupBy: String?, having: String?,
              orderBy: String?, limit: String?): Cursor {
        requireTable()

        if (columns != null) {
            mapColumns(columns)
        }
        if (logEnabled) {
            Log.v(TAG, "query(columns=$columns) + $this")
        }

        // The builder is not reset after executing, so later where() calls add to the same
        // selection and arguments.
        return db.query(table, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit)
    }

    /**
     * Execute update

     * @param db SQLiteDatabase
     * *
     * @param values values to update
     */
    fun update(db: SQLiteDatabase, values: ContentValues): Int {
        requireTable()
        if (logEnabled) {
            Log.v(TAG, "update() $this")
        }

        return db.update(table, values, getSelection(), getSelectionArgs())
    }

    /**
     * Execute delete

     * @param db SQLiteDatabase
     */
    fun delete(db: SQLiteDatabase): Int {
        requireTable()
        if (logEnabled) {
            Log.v(TAG, "delete() $this")
        }
        return db.delete(table, getSelection(), getSelectionArgs())
    }

}
