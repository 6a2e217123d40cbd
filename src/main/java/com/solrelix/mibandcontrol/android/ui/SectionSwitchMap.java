/*
 * Maps each MainActivity.MenuType constant, by its ordinal, to a fixed case number from 1 to 5
 * that a switch can branch on.
 */
package com.solrelix.mibandcontrol.android.ui;

public final class SectionSwitchMap {
    /**
     * Slots for any constants not listed below stay 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[MainActivity.MenuType.values().length];

    static {
        $EnumSwitchMapping$0[MainActivity.MenuType.DASHBOARD.ordinal()] = 1;
        $EnumSwitchMapping$0[MainActivity.MenuType.NOTIFICATIONS.ordinal()] = 2;
        $EnumSwitchMapping$0[MainActivity.MenuType.CALLS.ordinal()] = 3;
        $EnumSwitchMapping$0[MainActivity.MenuType.HISTORY.ordinal()] = 4;
        $EnumSwitchMapping$0[MainActivity.MenuType.SETTINGS.ordinal()] = 5;
    }
}
