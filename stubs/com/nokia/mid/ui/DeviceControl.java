// Stand-in for the Nokia UI API's DeviceControl: the emulated phone has no back light to set.
package com.nokia.mid.ui;

public final class DeviceControl {
    public static void setLights(int light, int level) {
    }
}
