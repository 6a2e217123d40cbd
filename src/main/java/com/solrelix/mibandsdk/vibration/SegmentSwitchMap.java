/*
 * Maps each Vibration.SegmentType ordinal to a case number, with VIBRATION giving 1 and PAUSE
 * giving 2.
 */
package com.solrelix.mibandsdk.vibration;

import com.solrelix.mibandsdk.model.Vibration;

public final class SegmentSwitchMap {
    /**
     * Any unlisted constants map to 0.
     */
    public static final int[] $EnumSwitchMapping$0 = new int[Vibration.SegmentType.values().length];

    static {
        $EnumSwitchMapping$0[Vibration.SegmentType.VIBRATION.ordinal()] = 1;
        $EnumSwitchMapping$0[Vibration.SegmentType.PAUSE.ordinal()] = 2;
    }
}
