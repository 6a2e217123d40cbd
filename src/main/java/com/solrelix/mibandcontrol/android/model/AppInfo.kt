/*
 * Read-only holder pairing an app's display name, package name and icon.
 */
package com.solrelix.mibandcontrol.android.model

import android.graphics.drawable.Drawable

class AppInfo(val appName: String, val packageName: String, val appIcon: Drawable)
