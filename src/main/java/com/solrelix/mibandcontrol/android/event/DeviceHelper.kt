/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.solrelix.mibandcontrol.android.event

class DeviceHelper
