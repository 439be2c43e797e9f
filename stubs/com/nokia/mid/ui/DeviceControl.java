// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

/**
 * The phone's backlight and vibrator: each call only writes what it was asked to standard output.
 */
public class DeviceControl
{
    public static void setLights(int num, int level)
    {
        System.out.println("DeviceControl.setLights " + num + " level " + level);
    }

    public static void startVibra(int freq, long duration)
    {
        System.out.println("DeviceControl.startVibra " + freq + " for " + duration + " ms");
    }
}
