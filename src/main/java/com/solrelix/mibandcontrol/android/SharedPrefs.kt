/*
 * Reads and writes typed values in one private preferences file whose name comes from a string
 * resource. Every method first turns a string resource id into the key, so callers pass resource
 * ids, never raw keys. Reads fall back to a fixed default when the key is absent: an empty string,
 * 0 or false. Writes and removals go through an editor finished with apply.
 */
package com.solrelix.mibandcontrol.android

import android.content.Context
import android.content.SharedPreferences

class SharedPrefs {
    companion object {
        fun getStringProperty(context: Context, keyRes: Int): String {
            val key = context.getString(keyRes)
            return getPrefs(context).getString(key, "")
        }

        fun getIntProperty(context: Context, keyRes: Int): Int {
            val key = context.getString(keyRes)
            return getPrefs(context).getInt(key, 0)
        }

        fun getBooleanProperty(context: Context, keyRes: Int): Boolean {
            val key = context.getString(keyRes)
            return getPrefs(context).getBoolean(key, false)
        }

        // setters
        fun setStringProperty(context: Context, keyRes: Int, value: String) {
            val key = context.getString(keyRes)
            // apply updates the in-memory values at once and saves to disk in the background, so a
            // read straight after this call already sees the new value.
            getPrefs(context).edit().putString(key, value).apply()
        }

        fun setIntProperty(context: Context, keyRes: Int, value: Int) {
            val key = context.getString(keyRes)
            getPrefs(context).edit().putInt(key, value).apply()
        }

        fun setBooleanProperty(context: Context, keyRes: Int, value: Boolean) {
            val key = context.getString(keyRes)
            getPrefs(context).edit().putBoolean(key, value).apply()
        }

        // Removes the single preference stored under the given key resource
        fun clearPreferences(context: Context, keyRes: Int) {
            val key = context.getString(keyRes)
            getPrefs(context).edit().remove(key).apply()
        }

        /**
         * The file is looked up again on every call rather than kept in a field, so any context
         * can be passed in.
         */
        private fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(context.getString(R.string.preferences_file), Context.MODE_PRIVATE)
        }
    }
}
