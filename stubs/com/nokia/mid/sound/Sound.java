package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's tone player, a device that has no served package. It keeps the
 * tune, gain and play state it is given and makes no sound.
 */
public class Sound {

    private final byte[] data;
    private final int type;
    private int gain;
    private int loopsLeft;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        loopsLeft = loops;
    }

    public void stop() {
        loopsLeft = 0;
    }
}
