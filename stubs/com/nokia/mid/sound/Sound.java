package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's tone player, a device that has no served package. It takes the
 * calls SoundPlayer makes and makes no sound.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }
}
