/*
 * Holds a quiet-hours span as separate start and end hours and minutes.
 */
package com.solrelix.mibandcontrol.android.model

class QuietHours(val hoursFrom: Int, val hoursTo: Int, val minutesFrom: Int, val minutesTo: Int)
