/*
 * Event object carrying one flag for the Bluetooth on/off state.
 */
package com.solrelix.mibandcontrol.android.event

class BluetoothState(val isBluetoothOn: Boolean)
