/*
 * Event object holding a single integer step count value.
 */
package com.solrelix.mibandcontrol.android.event

class StepsInfo(val steps: Int)
