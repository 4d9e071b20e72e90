/*
 * Decrypts bundled ".ecr" assets into bitmaps or UTF-8 text, with a salt built from the asset's
 * name, and keeps static helpers for asset-pack tasks, split files and binary patches in its
 * companion. applyPatch checks a header and then reads opcodes in a loop. Each opcode goes to
 * copyFromPatch for literal bytes or to copyFromInput for a range of the source, and every copy is
 * checked against the output budget that remains. await blocks on a task through a mode-2 Solver
 * whose latch is released by its onSuccess or onFailure, then getResult returns the value or wraps
 * the stored exception. Other helpers map split APK names, hash files, read little-endian integers
 * and classify integer status codes.
 */
package app.asset

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import billing.StreamCrypto
import com.calnozo.sudoku.R
import assetpacks.AssetPackComponent
import assetpacks.AssetPackLog
import assetpacks.AssetPackStatusMapper
import assetpacks.ModeHandler
import assetpacks.PatchFormatException
import assetpacks.PatchSource
import assetpacks.PatchSourceSlice
import play.tasks.OnCanceledListener
import play.tasks.OnFailureListener
import play.tasks.Task
import play.tasks.TaskExecutors
import play.tasks.TaskListenerWrapper
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import kotlin.math.min

/**
 * Reads encrypted assets and hosts helpers for split files, asset
 * pack tasks and patches.
 */
open class AssetLoader : AssetPackStatusMapper, OnFailureListener {

    /**
     * Loads an encrypted bitmap asset.
     *
     * @return The bitmap, or `null` when it could not be read.
     */
    fun loadBitmap(
        context: Context,
        assetPath: String,
        assetFolder: String = "data",
        inPreferredConfig: Bitmap.Config? = null
    ): Bitmap? {
        // The bitmap starts as null, so any exception in the try block ends in a null return and
        // is not rethrown.
        var bitmap: Bitmap? = null
        try {
            // Here the salt comes from the file name alone, without the folder: "cell" in folder
            // "data" opens "data/cell.ecr" and is salted with "cell.ecr".
            val fileName = assetPath + ".ecr"
            val crypto = StreamCrypto(salt(fileName), null)
            val stream = context.assets.open("$assetFolder/$fileName", AssetManager.ACCESS_UNKNOWN)
            val streamIn = crypto.decrypt(stream)
            // The capacity is only a hint of available() plus 256 bytes; the output stream grows
            // past it when needed.
            val streamOut = ByteArrayOutputStream(streamIn.available() + 256)
            // The whole decrypted stream is buffered in 4096-byte chunks before decoding, so
            // decodeStream gets a complete in-memory copy.
            streamIn.copyTo(streamOut, 4096)
            streamIn.close()
            streamOut.close()
            val options = BitmapFactory.Options()
            if (inPreferredConfig != null) {
                options.inPreferredConfig = inPreferredConfig
            }
            options.inTargetDensity = context.resources.displayMetrics.densityDpi
            // decodeStream returns null when the bytes do not form a decodable image, so that case
            // also ends in a null return.
            bitmap = BitmapFactory.decodeStream(ByteArrayInputStream(streamOut.toByteArray()), null, options)
        } catch (e: Exception) {
            // The bitmap stays null when loading fails.
        }
        return bitmap
    }

    override fun onFailure(exception: Exception?) {
        // A null exception is formatted as the text "null" by %s.
        AssetPackLog.error(String.format("Could not sync active asset packs. %s", exception))
    }

    /**
     * Builds the decryption salt of an asset: the name's bytes
     * reversed, followed by the bytes themselves.
     */
    @Throws(IOException::class)
    fun salt(name: String): ByteArray {
        // The bytes are reversed, not the characters, so a multibyte UTF-8 character ends up with
        // its bytes in reverse order.
        val bytes = name.toByteArray(Charsets.UTF_8)
        val saltOS = ByteArrayOutputStream()
        val reversed = ByteArray(bytes.size)
        var index = bytes.size
        var i = 0
        // The pre-decrement runs the loop exactly size times, with index going from size-1 down to
        // 0 while i counts up. For "ab" the bytes 0x61 0x62 give the salt "baab", four bytes long.
        // An empty name gives an empty salt.
        while (--index >= 0) {
            reversed[i] = bytes[index]
            i++
        }
        saltOS.write(reversed)
        saltOS.write(bytes)
        saltOS.close()
        return saltOS.toByteArray()
    }

    /**
     * The status is returned unchanged and the name is ignored.
     */
    override fun mapStatus(status: Int, name: String?): Int = status

    /**
     * Loads an encrypted text asset.
     */
    fun loadText(context: Context, assetPath: String): String {
        // Unlike loadBitmap, the salt is built from the whole path passed in, folder included, and
        // that path is also the asset opened.
        val fullPath = assetPath + ".ecr"
        val crypto = StreamCrypto(salt(fullPath), null)
        // There is no try/catch, so open and decryption failures propagate to the caller.
        val stream = context.assets.open(fullPath, AssetManager.ACCESS_UNKNOWN)
        val streamIn = crypto.decrypt(stream)
        val streamOut = ByteArrayOutputStream(streamIn.available() + 256)
        streamIn.copyTo(streamOut, 4096)
        streamIn.close()
        streamOut.close()
        val bs = streamOut.toByteArray()
        return String(bs, Charsets.UTF_8)
    }

    companion object {
        @JvmField
        var component: AssetPackComponent? = null

        /**
         * The companion holds shared instances; component starts as null and can be reassigned.
         */
        @JvmField
        val instance = AssetLoader()

        @JvmField
        val handlerZero = ModeHandler(0)

        @JvmField
        val defaultInstance = AssetLoader()

        @JvmField
        val handlerThree = ModeHandler(3)

        @JvmField
        val handlerFour = ModeHandler(4)

        /**
         * The order of the ids fixes each attribute's index in this array.
         */
        @JvmField
        val selectorAttrs = intArrayOf(
            R.attr.alphaDeselected, R.attr.alphaSelected, R.attr.highlightPrevious,
            R.attr.needArrows, R.attr.scope
        )

        @JvmField
        val demoAttrs = intArrayOf(R.attr.demo)

        @JvmField
        val sharedInstance = AssetLoader()

        /**
         * Blocks until the task completes and returns its result.
         */
        @JvmStatic
        @Throws(InterruptedException::class, ExecutionException::class)
        fun <T> await(task: Task<T>?): T {
            // The explicit check makes a null task fail at once with a message.
            if (task == null) {
                throw NullPointerException("Task must not be null")
            }
            // The completion flag is read under task.lock; a task that is already complete skips
            // the latch entirely.
            val complete = synchronized(task.lock) { task.complete }
            if (complete) {
                return getResult(task)
            }
            // A mode-2 Solver carries a CountDownLatch of count 1 as its payload.
            val waiter = Solver(2)
            val executor: Executor = TaskExecutors.directExecutor
            task.listeners.enqueue(TaskListenerWrapper(executor, waiter as OnCanceledListener<Any?>))
            task.dispatchIfComplete()
            task.listeners.enqueue(TaskListenerWrapper(executor, waiter as OnFailureListener))
            task.dispatchIfComplete()
            (waiter.payload as CountDownLatch).await()
            return getResult(task)
        }

        /**
         * Copies bytes from the patch source at the given offset to the output.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun copyFromInput(
            buffer: ByteArray,
            source: PatchSource,
            output: OutputStream,
            inputOffset: Long,
            copyLength: Int,
            outputLimit: Long
        ) {
            if (copyLength < 0) {
                throw IOException("copyLength negative")
            }
            if (inputOffset < 0L) {
                throw IOException("inputOffset negative")
            }
            val length = copyLength.toLong()
            // The limit is the output budget left in applyPatch: with 100 bytes remaining, a
            // copyLength of 200 throws before anything is read.
            if (length > outputLimit) {
                throw IOException("Output length overrun")
            }
            try {
                val slice = PatchSourceSlice(source, inputOffset, length)
                // The slice covers length bytes starting at inputOffset and is opened across its
                // full length while holding the slice's lock.
                val input = synchronized(slice) { slice.open(0L, slice.length()) }
                var remaining = copyLength
                while (remaining > 0) {
                    try {
                        // Each pass copies at most 16384 bytes, so buffer must hold at least that
                        // many; applyPatch allocates exactly 16384.
                        val chunk = min(remaining, 16384)
                        var offset = 0
                        // read may return fewer bytes than asked, so the chunk is filled in a
                        // loop; -1 before it is full means the source is shorter than requested.
                        while (offset < chunk) {
                            val read = input.read(buffer, offset, chunk - offset)
                            if (read == -1) {
                                throw IOException("truncated input stream")
                            }
                            offset += read
                        }
                        output.write(buffer, 0, chunk)
                        remaining -= chunk
                    } catch (e: Throwable) {
                        try {
                            // The input is closed quietly on any error, and then the original
                            // exception is rethrown.
                            input.close()
                        } catch (ignored: Throwable) {
                        }
                        throw e
                    }
                }
                input.close()
            } catch (e: EOFException) {
                // An EOFException, whether from opening or rethrown from the inner catch, becomes
                // an IOException with this cause.
                throw IOException("patch underrun", e)
            }
        }

        @JvmStatic
        @Throws(ExecutionException::class)
        fun <T> getResult(task: Task<T>): T {
            if (task.isSuccessful()) {
                return task.getResult()
            }
            // The exception of a task that did not succeed is read under its lock; it may be null
            // and becomes the cause of the ExecutionException.
            val exception = synchronized(task.lock) { task.exception }
            throw ExecutionException(exception)
        }

        /**
         * Reads a little-endian unsigned 16-bit value.
         */
        @JvmStatic
        fun getUnsignedShort(bytes: ByteArray, offset: Int): Int {
            val low = bytes[offset].toInt() and 0xff
            // Masking with 0xff undoes sign extension, so the bytes 0x34 0x12 give 0x1234 (4660).
            // The value needs offset+1 to be in range.
            return (bytes[offset + 1].toInt() and 0xff) shl 8 or low
        }

        /**
         * Applies a patch stream to the source, writing the result to the output.
         *
         * @return The number of bytes written.
         */
        @JvmStatic
        fun applyPatch(source: PatchSource, patch: InputStream, output: OutputStream, outputLength: Long): Long {
            val buffer = ByteArray(16384)
            val bufferedStream = BufferedInputStream(patch, 4096)
            val patchStream = DataInputStream(bufferedStream)
            // DataInputStream reads big-endian, unlike the little-endian helpers. The header is a
            // fixed 4-byte magic value followed by one version byte that must be 4.
            val magic = patchStream.readInt()
            if (magic != -771763713) {
                throw PatchFormatException("Unexpected magic=" + String.format("%x", magic))
            }
            val version = patchStream.read()
            if (version != 4) {
                throw PatchFormatException("Unexpected version=$version")
            }
            // written counts the bytes produced, and remaining = outputLength - written is the
            // budget checked by every copy.
            var written = 0L
            try {
                while (true) {
                    val remaining = outputLength - written
                    val command = patchStream.read()
                    // The end of the stream before opcode 0 is an error. Opcode 0 ends the patch
                    // and returns the byte count.
                    if (command == -1) {
                        throw IOException("Patch file overrun")
                    }
                    if (command == 0) {
                        return written
                    }
                    val copyLength: Int
                    // Opcodes 247 and 248 give literal lengths of 2 and 4 bytes. Opcodes 249–251
                    // take a 2-byte offset, 252–254 a 4-byte offset and 255 an 8-byte offset, each
                    // followed by a 1-, 2- or 4-byte length (255 always 4). For example, 249 0x00
                    // 0x10 0x05 copies 5 source bytes from offset 16.
                    when (command) {
                        247 -> {
                            copyLength = patchStream.readUnsignedShort()
                            copyFromPatch(buffer, patchStream, output, copyLength, remaining)
                        }

                        248 -> {
                            // readInt is signed, so a length with its high bit set is negative and
                            // copyFromPatch rejects it.
                            copyLength = patchStream.readInt()
                            copyFromPatch(buffer, patchStream, output, copyLength, remaining)
                        }

                        249 -> {
                            val inputOffset = patchStream.readUnsignedShort().toLong()
                            copyLength = patchStream.read()
                            if (copyLength == -1) {
                                throw IOException("Unexpected end of patch")
                            }
                            copyFromInput(buffer, source, output, inputOffset, copyLength, remaining)
                        }

                        250 -> {
                            val inputOffset = patchStream.readUnsignedShort().toLong()
                            copyLength = patchStream.readUnsignedShort()
                            copyFromInput(buffer, source, output, inputOffset, copyLength, remaining)
                        }

                        251 -> {
                            val inputOffset = patchStream.readUnsignedShort().toLong()
                            copyLength = patchStream.readInt()
                            copyFromInput(buffer, source, output, inputOffset, copyLength, remaining)
                        }

                        252 -> {
                            // A signed 4-byte offset can be negative, and copyFromInput rejects
                            // it.
                            val inputOffset = patchStream.readInt().toLong()
                            copyLength = patchStream.read()
                            if (copyLength == -1) {
                                throw IOException("Unexpected end of patch")
                            }
                            copyFromInput(buffer, source, output, inputOffset, copyLength, remaining)
                        }

                        253 -> {
                            val inputOffset = patchStream.readInt().toLong()
                            copyLength = patchStream.readUnsignedShort()
                            copyFromInput(buffer, source, output, inputOffset, copyLength, remaining)
                        }

                        254 -> {
                            val inputOffset = patchStream.readInt().toLong()
                            copyLength = patchStream.readInt()
                            copyFromInput(buffer, source, output, inputOffset, copyLength, remaining)
                        }

                        255 -> {
                            val inputOffset = patchStream.readLong()
                            copyLength = patchStream.readInt()
                            copyFromInput(buffer, source, output, inputOffset, copyLength, remaining)
                        }

                        else -> {
                            // Lower opcodes copy that many bytes from the patch itself.
                            copyLength = command
                            // read() returns 0–255 or -1, and -1 and 0 were already handled, so
                            // this branch covers opcodes 1–246.
                            copyFromPatch(buffer, patchStream, output, copyLength, remaining)
                        }
                    }
                    // With outputLength 10, literal opcode 4 copies 4 bytes and leaves a budget of
                    // 6 for the next command.
                    written += copyLength.toLong()
                }
            } finally {
                // The output is flushed in finally, both after a normal end and when an exception
                // is thrown.
                output.flush()
            }
        }

        @JvmStatic
        fun <T> checkNotNullFromProvides(reference: T?): T {
            if (reference == null) {
                throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
            }
            return reference
        }

        /**
         * Derives the split name from an APK file in the splits directory.
         */
        @JvmStatic
        fun splitNameOf(file: File): String {
            // "base-master.apk" or "base-main.apk" gives an empty string. "base-de.apk" gives
            // "config.de". "feature-master_2.apk" loses "_2.apk", becomes "feature.config.master"
            // and then "feature". "feature-xhdpi.apk" gives "feature.config.xhdpi".
            if (!file.name.endsWith(".apk")) {
                throw IllegalArgumentException("Non-apk found in splits directory.")
            }
            var name = file.name.replaceFirst(Regex("(_\\d+)?\\.apk"), "")
            var replacement = ""
            if (name != "base-master" && name != "base-main") {
                var target = "base-"
                if (name.startsWith("base-")) {
                    replacement = "config."
                } else {
                    name = name.replace("-", ".config.").replace(".config.master", "")
                    target = ".config.main"
                }
                return name.replace(target, replacement)
            }
            return ""
        }

        @JvmStatic
        fun joinPair(first: String, second: String?): String = "$first:$second"

        /**
         * @return The URL-safe Base64 SHA-256 digest of the files' contents.
         */
        @JvmStatic
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun aggregateSignatures(files: List<File>): String {
            // All files feed one digest in list order, so reordering the files changes the result,
            // and an empty list hashes no input at all. A missing algorithm throws
            // NoSuchAlgorithmException.
            val digest = MessageDigest.getInstance("SHA256")
            val buffer = ByteArray(8192)
            for (file in files) {
                val stream = FileInputStream(file)
                try {
                    var read: Int
                    do {
                        // Reads of zero bytes are skipped, and the loop stops only at -1.
                        read = stream.read(buffer)
                        if (read > 0) {
                            digest.update(buffer, 0, read)
                        }
                    } while (read != -1)
                } catch (e: Throwable) {
                    try {
                        stream.close()
                    } catch (ignored: Throwable) {
                    }
                    throw e
                }
                stream.close()
            }
            return Base64.encodeToString(digest.digest(), 11)
        }

        @JvmStatic
        fun joinTriple(first: String, second: String?, third: String?): String = "$first:$second:$third"

        /**
         * The result is true only for status codes 2, 3 and 7.
         */
        @JvmStatic
        fun isActiveStatus(status: Int): Boolean = status == 2 || status == 7 || status == 3

        /**
         * Reads a little-endian unsigned 32-bit value.
         */
        @JvmStatic
        fun getUnsignedInt(bytes: ByteArray, offset: Int): Long {
            val low = getUnsignedShort(bytes, offset)
            // The bytes 0x78 0x56 0x34 0x12 give 0x12345678. The shift can make the Int negative,
            // but masking after toLong restores it: 0 0 0 0x80 gives 2147483648.
            return (getUnsignedShort(bytes, offset + 2) shl 16 or low).toLong() and 0xffffffffL
        }

        /**
         * Copies bytes from the patch stream itself to the output.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun copyFromPatch(
            buffer: ByteArray,
            patch: DataInputStream,
            output: OutputStream,
            copyLength: Int,
            outputLimit: Long
        ) {
            if (copyLength < 0) {
                throw IOException("copyLength negative")
            }
            // The Int length is compared with the Long budget the caller passes in.
            if (copyLength > outputLimit) {
                throw IOException("Output length overrun")
            }
            var remaining = copyLength
            while (remaining > 0) {
                try {
                    val chunk = min(remaining, 16384)
                    // readFully throws EOFException if the patch ends early, and this becomes
                    // "patch underrun".
                    patch.readFully(buffer, 0, chunk)
                    output.write(buffer, 0, chunk)
                    remaining -= chunk
                } catch (e: EOFException) {
                    throw IOException("patch underrun")
                }
            }
        }

        /**
         * @return `true` if moving from [status] to [next] is not allowed.
         */
        @JvmStatic
        fun verifyIfFalsePositive(status: Int, next: Int): Boolean {
            // From 5 only 5 is allowed, from 6 only 6 or 5, and from 4 only 4. From 3 the codes 2,
            // 7, 1 and 8 are rejected, and from 2 the codes 1 and 8. Every other pair returns
            // false; for example (3, 2) gives true and (6, 5) gives false.
            if (status == 5) {
                return next != 5
            }
            if (status == 6) {
                return next != 6 && next != 5
            }
            if (status == 4 && next != 4) return true
            if (status == 3 && (next == 2 || next == 7 || next == 1 || next == 8)) return true
            return status == 2 && (next == 1 || next == 8)
        }

        @JvmStatic
        fun isFinalStatus(status: Int): Boolean = status == 5 || status == 6 || status == 4
    }
}
