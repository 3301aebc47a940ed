package com.dalritix.shared.mobiles.nokia6600;

import com.nokia.mid.sound.Sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Three pools of 32 slots each, for Nokia Sound, AMR Player and MIDI Player. An index is only
 * valid in the pool that returned it. AMR and Nokia plays share the nextPlayAllowedAt window, and
 * MIDI ignores it. A failed load returns -1, which every play and stop method treats as a no-op.
 */
public class SoundPlayer
{
    /**
     * Tracks the player on/off setting
     */
    private static boolean soundEnabled = true;

    /**
     * Individual Nokia sound objects
     */
    protected static Sound sounds[] = new Sound[32];

    /**
     * Keeps track of how many sound slots are in use
     */
    private static int soundCount = 0;

    /**
     * individual sound objects from amr sounds
     */
    protected static Player amrPlayers[] = new Player[32];

    /**
     * Total sound objs loaded
     */
    private static int amrPlayerCount = 0;

    /**
     * Indisvidual Midi sounds to store
     */
    protected static Player midiPlayers[] = new Player[32];

    /**
     * Total Midi sounds loaded
     */
    private static int midiPlayerCount = 0;

    /**
     * When the next sound is allowed to be played
     */
    private static long nextPlayAllowedAt = 0;

    /**
     * Sound queued while playback was throttled, or -1
     */
    public static int pendingSound = -1;

    /**
     * Fetches the sound enabled flag
     * @return the sound flag
     */
    public static boolean isEnabled()
    {
        return soundEnabled;
    }

    /**
     * Sets the sound enabled flag
     * @param enabled the sound flag
     */
    public static void setEnabled(final boolean enabled)
    {
        if (enabled)
        {
            // Re-enabling does not resume the sounds that were stopped on disable.
            soundEnabled = true;
        }
        else
        {
            soundEnabled = false;
            stopAll(); // Disabling sound causes sounds to be stopped
        }
    }

    /**
     * loads a short sound from raw data
     * @param oggdata
     * @return index of sound
     */
    public static int loadSound(final byte[] oggdata)
    {
        try
        {
            final Sound sound = new Sound(oggdata, 1);
            sound.setGain(200);
            // Returns -1 when all 32 slots are taken.
            return addSound(sound);
        }
        catch (final Exception e)
        {
            return -1;
        }
    }

    /**
     * returns and amr sound
     * @param filename
     * @return index of Sound
     */
    public static int loadAmr(final String filename)
    {
        Player p = null;
        try
        {
            p = Manager.createPlayer(amrPlayers.getClass()
                    .getResourceAsStream(filename), "audio/amr");
            // Realizing and prefetching here leaves playAmr with only a rewind and start.
            p.realize();
            p.prefetch();
            final int index = addAmrPlayer(p);
            if (index == -1)
            {
                p.close();
            }
            return index;
        }
        catch (final Exception e)
        {
            if (p != null)
            {
                p.close();
            }
            return -1;
        }
    }

    /**
     * Loads a Midi sound
     * @param filename
     * @return index of the sound
     */
    public static int loadMidi(final String filename)
    {
        Player p = null;
        try
        {
            p = Manager.createPlayer(
                    midiPlayers.getClass().getResourceAsStream(filename),
                    "audio/midi");
            p.realize();
            p.prefetch();
            final int index = addMidiPlayer(p);
            if (index == -1)
            {
                p.close();
            }
            return index;
        }
        catch (final Exception e)
        {
            if (p != null)
            {
                p.close();
            }
            return -1;
        }
    }

    /**
     * Plays the AMR sound at the specified index
     * @param index
     */
    public static void playAmr(final int index, final int reverbmargin)
    {
        final long milliTimeNow = System.currentTimeMillis();
        // If sound is disabled don't bother
        if (!soundEnabled)
        {
            return;
        }
        // no sound index specified
        if (index == -1)
        {
            return;
        }
        // a sound is queued, don't do anything
        if (pendingSound != -1)
        {
            return;
        }
        // Only play once the previous play window has passed
        if (System.currentTimeMillis() > nextPlayAllowedAt)
        {
            try
            {
                final Player p = amrPlayers[index];
                // Rewind so a replay starts from the beginning rather than where the player
                // stopped.
                p.setMediaTime(0);
                // getDuration is in microseconds, so /1000 gives ms, scaled by reverbmargin.
                // Example: a 1.5 s clip with margin 2 blocks 3000 + 400 ms. An unknown duration
                // (-1) adds about nothing, so only the 400 ms gap remains.
                p.start();
                // 400 ms extra gap with no playing
                nextPlayAllowedAt =
                        System.currentTimeMillis() + (reverbmargin
                                * p.getDuration() / 1000) + 400;
            }
            catch (final Exception e)
            {
                // ignored, no sound
            }
        }
    }

    /**
     * Plays a sound at the specified index
     * @param soundtoplay
     * @param loops
     */
    public static void playSound(final int soundtoplay, final int loops)
    {
        // If sound is disabled don't bother
        if (!soundEnabled)
        {
            return;
        }
        // no sound index specified
        if (soundtoplay == -1)
        {
            return;
        }
        final long milliTimeNow = System.currentTimeMillis();
        // Only play once the previous play window has passed
        if (System.currentTimeMillis() > nextPlayAllowedAt)
        {
            // A bad index or an empty slot throws here, and the exception is swallowed, leaving
            // both the window and pendingSound unchanged.
            try
            {
                sounds[soundtoplay].play(loops);

                // A Nokia sound blocks the next play for a flat 1000 ms, whatever its length.
                nextPlayAllowedAt = System.currentTimeMillis() + 1000;
                pendingSound = -1;
            }
            catch (final Exception e)
            {
                // ignored, no sound
            }
        }
        else
        {
            // If the wait is too long, stop everything and shorten it
            final long deltaTime = nextPlayAllowedAt - System.currentTimeMillis();

            // Example: with 900 ms left, everything (MIDI included) stops and the window drops to
            // 400 ms. With 300 ms left, nothing changes.
            if (deltaTime > 400)
            {
                stopAll();
                nextPlayAllowedAt = System.currentTimeMillis() + 400;
            }

            // There is one pending slot, so a newer throttled request replaces an earlier one.
            pendingSound = soundtoplay;
        }
    }

    /**
     * Plays a midi at index
     * @param soundtoplay
     * @param loops
     */
    public static void playMidi(final int soundtoplay, final int loops)
    {
        if (!soundEnabled)
        {
            return;
        }
        if (soundtoplay == -1)
        {
            return; // no sound index specified
        }
        try
        {
            // This also stops any playing AMR, which pushes the window 400 ms ahead through
            // stopAmr.
            stopAll(); // stop anything else playing first

            final Player p = midiPlayers[soundtoplay];
            p.setLoopCount(loops);
            p.setMediaTime(0);
            p.start();
        }
        catch (final Exception e)
        {
            // ignored, no sound
        }
    }

    /**
     * Stops the amr sound at the index
     * @param sound
     */
    public static void stopAmr(final int sound)
    {
        try
        {
            if (sound == -1)
            {
                return;

            }
            final Player p = amrPlayers[sound];

            // Only a player that was actually started imposes the 400 ms gap.
            if (p.getState() == Player.STARTED)
            {
                nextPlayAllowedAt = System.currentTimeMillis() + 400;
            }
            p.stop();
        }
        catch (final Exception e)
        {
            // ignored, no sound
        }
    }

    /**
     * Stops the sound at the index
     * @param sound
     */
    public static void stopSound(final int sound)
    {
        try
        {
            if (sound == -1)
            {
                return;
            }
            sounds[sound].stop();
        }
        catch (final Exception e)
        {
            // ignored, no sound
        }
    }

    /**
     * Stops Midis
     * @param sound
     */
    public static void stopMidi(final int sound)
    {

        try
        {
            if (sound == -1)
            {
                return;
            }
            final Player p = midiPlayers[sound];
            if (p != null)
            {
                p.stop();
            }
        }
        catch (final Exception e)
        {
            // ignored, no sound
        }
    }

    /**
     * stops all possible sounds
     */
    public static void stopAll()
    {
        for (int i = 0; i < midiPlayerCount; i++)
        {
            if (midiPlayers[i] != null)
            {
                stopMidi(i);
            }
        }
        for (int i = 0; i < amrPlayerCount; i++)
        {
            if (amrPlayers[i] != null)
            {
                stopAmr(i);
            }
        }
        for (int i = 0; i < soundCount; i++)
        {
            if (sounds[i] != null)
            {
                stopSound(i);
            }
        }
    }

    /**
     * adds a sound
     * @param playx
     * @return index of the sound, or -1 when full
     */
    protected static int addSound(final Sound playx)
    {
        // Reuse the first empty slot below the count before appending, so indices stay within
        // 0..31.
        for (int x = 0; x < soundCount; ++x)
        {
            if (sounds[x] == null)
            {
                sounds[x] = playx;
                return x;
            }
        }
        if (soundCount >= sounds.length)
        {
            return -1;
        }
        sounds[soundCount] = playx;
        return soundCount++;
    }

    /**
     * adds an amr sound
     * @param playx
     * @return index of the sound in the group
     */
    protected static int addAmrPlayer(final Player playx)
    {
        // Same slot rule as addSound, for the AMR pool.
        for (int x = 0; x < amrPlayerCount; ++x)
        {
            if (amrPlayers[x] == null)
            {
                amrPlayers[x] = playx;
                return x;
            }
        }
        if (amrPlayerCount >= amrPlayers.length)
        {
            return -1;
        }
        amrPlayers[amrPlayerCount] = playx;
        return amrPlayerCount++;
    }

    /**
     * Same slot rule for MIDI players, returning -1 once all 32 are used.
     */
    protected static int addMidiPlayer(final Player playx)
    {
        for (int x = 0; x < midiPlayerCount; ++x)
        {
            if (midiPlayers[x] == null)
            {
                midiPlayers[x] = playx;
                return x;
            }
        }
        if (midiPlayerCount >= midiPlayers.length)
        {
            return -1;
        }
        midiPlayers[midiPlayerCount] = playx;
        return midiPlayerCount++;
    }
}
