package billing

import android.content.Context
import android.content.res.AssetManager
import android.media.SoundPool
import android.os.Build
import app.util.MiscUtils
import java.io.ByteArrayOutputStream
import java.util.Random
import kotlin.math.pow

/** Plays sound effects for specific in-app events. */
class SoundEffects(context: Context, sampleCount: Int, var volume: Float) {

    /** Android sound pool used to play the audio files. */
    val soundPool: SoundPool?

    /** Available effects. Each effect is associated with one or more sound clips. */
    enum class Tone(vararg assetPaths: String) {
        // sampleIds and streamIds live on the enum constants, so every SoundEffects instance
        // shares them and each construction overwrites them.
        DigitIn("in1", "in2", "in3"),
        DigitOut("out1", "out2", "out3"),
        DigitSolo("digit1", "digit2"),
        PointsDeducted("grids"),
        LayerUp("up"),
        LayerDown("down"),
        Demo("demo"),
        DemoEnd("end_demo"),
        Won("won"),
        PersonalBest("pb"),
        Lost("lost1", "lost2"),
        Error("error");

        /** Asset file names for the sounds associated with this effect. */
        val assetPaths = assetPaths

        /** Sample IDs of the clips loaded for this effect, or null if none were loaded. */
        var sampleIds: IntArray? = null

        /** SoundPool stream currently playing the clip associated with this tone, or 0 if stopped. */
        var streamIds: Int = 0

        companion object {
            /** Random number generator used to select samples and adjust playback rates. */
            val random = Random()
        }
    }

    init {
        val builder: SoundPoolCreator
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = SoundPoolCreator(1)
        } else {
            builder = SoundPoolCreator(0)
        }
        // May return null; playTone then always returns false.
        soundPool = builder.createSoundPool(1, sampleCount)
        if (soundPool != null) {
            val soundAssetDir = "data"
            val soundAssetPrefix = "snd_"
            val soundAssetExt = "ecr"

            val assets = context.assets
            val sndPool = soundPool

            for (toneId in Tone.values()) {
                val paths = toneId.assetPaths
                val size = paths.size
                toneId.sampleIds = IntArray(size)

                var count = 0
                for (relativePath in paths) {
                    var sampleId = 0
                    try {
                        val assetPath = "$soundAssetPrefix$relativePath.$soundAssetExt"

                        // Generate a key unique to this sound file: its name reversed, followed by its name.
                        val nameBytes = assetPath.toByteArray(Charsets.UTF_8)
                        // The key is the name's bytes reversed and then forward, so it is twice
                        // the name's length: 20 bytes for the 10-byte name snd_up.ecr.
                        val saltOS = ByteArrayOutputStream()
                        saltOS.write(nameBytes.reversedArray())
                        saltOS.write(nameBytes)
                        saltOS.close()
                        val key = saltOS.toByteArray()

                        // Decrypt the data using the key.
                        val crypto = StreamCrypto(key, null)
                        val assetStream = assets.open("$soundAssetDir/$assetPath", AssetManager.ACCESS_UNKNOWN)
                        val decryptedStream = crypto.decrypt(assetStream)

                        // Transfer the decrypted sound to a temporary file.
                        val fileName = "S" + System.currentTimeMillis() + ".mp3"
                        // The sample is loaded from a file descriptor, so the decrypted audio goes
                        // through a private file that is deleted once loaded.
                        val streamOut = context.openFileOutput(fileName, Context.MODE_PRIVATE)
                        MiscUtils.copyStream(decryptedStream, streamOut, 4096)
                        decryptedStream.close()
                        streamOut.close()

                        // Load the sound sample.
                        val fileInput = context.openFileInput(fileName)
                        val descriptor = fileInput.fd
                        val length = fileInput.available().toLong()
                        // Offset 0 and the length from available() load the whole file at priority
                        // 1.
                        val loadedId = sndPool!!.load(descriptor, 0, length, 1)
                        fileInput.close()
                        context.deleteFile(fileName)
                        sampleId = loadedId
                    } catch (e: Exception) {
                        // Ignore missing or corrupt sound samples.
                    }

                    // An exception or a sample ID of 0 leaves the slot unused, and loaded IDs are
                    // packed at the front.
                    if (sampleId != 0)
                        toneId.sampleIds!![count++] = sampleId
                }
                if (count <= 0) {
                    // This tone stays silent; the remaining tones still load.
                    toneId.sampleIds = null
                } else if (count < size) {
                    // Trim to the loaded IDs so playTone picks only among valid samples.
                    val loadedIds = IntArray(count)
                    System.arraycopy(toneId.sampleIds!!, 0, loadedIds, 0, count)
                    toneId.sampleIds = loadedIds
                }
            }
        }
    }

    /**
     * Plays a random sound associated with the specified tone, and adjusts pitch by the `scale`.
     * @param tone Tone identifier.
     * @param scale Pitch scaling factor. Null to apply an arbitrary adjustment.
     */
    fun playTone(tone: Tone, scale: Float? = null): Boolean {
        val vol = volume
        if (vol > 0f && soundPool != null) {
            val samples = tone.sampleIds
            if (samples != null) {
                // With no scale, the rate 2^((r - 0.5) * 0.8), r in [0, 1), varies pitch from
                // about 0.76 to 1.32.
                val i = Tone.random.nextInt(samples.size)

                // Save a reference to the stream which is playing this tone.
                tone.streamIds = soundPool.play(samples[i], vol, vol, 0, 0,
                        scale ?: (2.0.pow((Tone.random.nextDouble() - 0.5) * 0.8)).toFloat())

                // Only the latest stream per tone is kept. play returns 0 when no stream starts,
                // which gives false.
                return tone.streamIds != 0
            }
        }

        return false
    }

    /**
     * Plays a random sound associated with the specified tone at normal pitch, at a share of the
     * effects volume.
     * @param tone Tone identifier.
     * @param volume Share of the effects volume, 1 for full volume.
     */
    fun playPoints(tone: Tone, volume: Float): Boolean {
        val vol = this.volume * volume
        if (vol > 0f && soundPool != null) {
            val samples = tone.sampleIds
            if (samples != null) {
                val i = Tone.random.nextInt(samples.size)
                tone.streamIds = soundPool.play(samples[i], vol, vol, 0, 0, 1.0f)
                return tone.streamIds != 0
            }
        }

        return false
    }

    /** Invoked by the garbage collector before this instance is destroyed. */
    fun finalize() {
        // Stops and unloads the IDs held on the shared tone constants.
        val pool = soundPool
        if (pool != null) {
            for (e in Tone.values()) {
                if (e.streamIds != 0) {
                    pool.stop(e.streamIds)
                    e.streamIds = 0
                }
                e.sampleIds?.let {
                    for (id in it) pool.unload(id)
                }
            }
        }
    }

}
