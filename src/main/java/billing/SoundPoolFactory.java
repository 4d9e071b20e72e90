package billing;

import android.media.SoundPool;

/**
 * Creates the SoundPool that SoundEffects plays from; SoundPoolCreator picks the way to build it.
 */
public abstract class SoundPoolFactory {

    /**
     * Returns a pool with the given number of simultaneous streams on the given audio stream type,
     * or null when it could not be created.
     */
    public abstract SoundPool createSoundPool(int maxStreams, int streamType);
}
