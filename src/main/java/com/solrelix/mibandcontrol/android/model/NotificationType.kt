/*
 * Two notification kinds; ordinals are persisted, so keep this order.
 */
package com.solrelix.mibandcontrol.android.model

enum class NotificationType {
    CALL, APPLICATION
}
