/*
 * Maps NotificationType ordinals to case numbers: APPLICATION gives 1 and CALL gives 2.
 */
package com.solrelix.mibandcontrol.android.ui.history;

import com.solrelix.mibandcontrol.android.model.NotificationType;

public final class SourceSwitchMap {
    /**
     * Any other constant's slot stays 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[NotificationType.values().length];

    static {
        $EnumSwitchMapping$0[NotificationType.APPLICATION.ordinal()] = 1;
        $EnumSwitchMapping$0[NotificationType.CALL.ordinal()] = 2;
    }
}
