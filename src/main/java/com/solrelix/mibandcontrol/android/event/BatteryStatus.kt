/*
 * Event object holding a single integer battery level reading.
 */
package com.solrelix.mibandcontrol.android.event

class BatteryStatus(val batteryLevel: Int)
