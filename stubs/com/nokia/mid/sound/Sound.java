// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves.
package com.nokia.mid.sound;

/**
 * The phone's speaker: plays nothing, and each call only writes what it was asked to standard
 * output.
 */
public class Sound
{
    private int length;

    public Sound(byte[] data, int type)
    {
        length = data.length;
        System.out.println("Sound " + length + " bytes, type " + type);
    }

    public void init(byte[] data, int type)
    {
        length = data.length;
        System.out.println("Sound.init " + length + " bytes, type " + type);
    }

    public void play(int loop)
    {
        System.out.println("Sound.play " + length + " bytes, loop " + loop);
    }

    /**
     * 0 is a playing sound; this one never plays, so it answers 1.
     */
    public int getState()
    {
        return 1;
    }
}
