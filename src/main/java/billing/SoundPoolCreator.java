/*
 * Builds a SoundPool in one of two ways, chosen by variant. A variant of 0 uses SoundPool.Builder
 * with game-usage audio attributes that carry the legacy stream type. Any other value calls the
 * three-int SoundPool constructor through reflection.
 */
package billing;

import android.media.AudioAttributes;
import android.media.SoundPool;

public final class SoundPoolCreator extends SoundPoolFactory {

    public final int variant;

    public SoundPoolCreator(int variant) {
        super();
        this.variant = variant;
    }

    @Override
    public SoundPool createSoundPool(int maxStreams, int streamType) {
        switch (this.variant) {
            case 0: {
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setLegacyStreamType(streamType);
                builder.setUsage(AudioAttributes.USAGE_GAME);
                SoundPool.Builder poolBuilder = new SoundPool.Builder();
                poolBuilder.setMaxStreams(maxStreams);
                poolBuilder.setAudioAttributes(builder.build());
                return poolBuilder.build();
            }
            default: {
                // Legacy SoundPool(int, int, int) constructor, looked up reflectively
                try {
                    // The arguments are maxStreams, streamType and 0 for the constructor's third
                    // parameter.
                    return (SoundPool) SoundPool.class.getConstructor(
                            Integer.TYPE, Integer.TYPE, Integer.TYPE
                    ).newInstance(maxStreams, streamType, 0);
                } catch (Exception exc) {
                    exc.printStackTrace();
                    // Any failure, including a missing constructor, is printed and yields null, so
                    // callers must handle a null pool.
                    return null;
                }
            }
        }
    }
}
