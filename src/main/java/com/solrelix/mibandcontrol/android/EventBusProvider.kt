/*
 * Holds one EventBus instance, built when the object is first accessed, for all callers to share.
 */
package com.solrelix.mibandcontrol.android

import org.greenrobot.eventbus.EventBus

object EventBusProvider {
    val eventBus: EventBus = EventBus()
}
