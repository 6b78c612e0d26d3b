// Stand-in for the phone's device API com.nokia.mid.ui.DeviceControl, which no registry serves:
// it has only the member the game calls and records the last vibration instead of shaking a phone.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lastVibraMillis;

    public static void startVibra(int frequency, long duration) {
        lastVibraMillis = (int) duration;
    }
}
