/*
 * Gathers small stateless helpers: bit arithmetic on shorts and bytes, integer division helpers,
 * collection-to-array copying, class lookup, stream copying, and view geometry on screen. The
 * class also implements BinderConverter and Identity, turning an IBinder into a local service or a
 * proxy. The companion holds the helpers and shared instances, and top-level functions at the end
 * forward to them. Nothing is cached between calls, so helpers can be called in any order.
 */
package app.util

import android.graphics.Point
import android.os.IBinder
import android.view.View
import assetpacks.AssetModuleProtocol
import assetpacks.AssetModuleService
import assetpacks.AssetModuleServiceProxy
import assetpacks.BinderConverter
import assetpacks.Identity
import assetpacks.ModeHandler
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import kotlin.jvm.internal.ClassReference
import kotlin.reflect.KClass

/**
 * identity returns its argument unchanged, and asInterface follows the usual local-or-proxy
 * pattern for binders.
 */
class MiscUtils: BinderConverter, Identity{
    companion object{
        /**
         * Shared zero-length result that toArrayCopy returns for empty input; having no slots, it
         * cannot be changed by callers.
         */
        val EMPTY_ARRAY = arrayOf<Any?>()
        /**
         * IDENTITY and DEFAULT are separate instances, so comparing them by reference gives false.
         */
        val IDENTITY = MiscUtils()
        val HANDLER_ONE = ModeHandler(1)
        val HANDLER_TWO = ModeHandler(0x2)
        val DEFAULT = MiscUtils()

        @JvmStatic
        fun <T> shuffledCopy(iterable: Iterable<T>): List<T> = iterable.toMutableList().apply(Collections::shuffle)

        /**
         * Follows the Collection.toArray(array) rules: if the elements fit, they go into array and
         * a null is written after the last one. Otherwise a new array of the same component type
         * is filled. The iterator may yield more or fewer elements than size, so the loop grows or
         * trims as it goes.
         */
        fun toArrayInto(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            val size = collection.size
            if (size == 0) {
                if(array.isNotEmpty()) array[0] = null
            } else {
                val iterator = collection.iterator()
                if(iterator.hasNext()) {
                    @Suppress("UNCHECKED_CAST")
                    var target = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
                    var index = 0
                    while(true) {
                        target[index++] = iterator.next()
                        if(index >= target.size) {
                            if(!iterator.hasNext()) return target
                            // grow by half, capped just below Int.MAX_VALUE
                            target = target.copyOf((index * 3 + 1).ushr(1).takeIf { it > index } ?: if (index >= 2147483645) throw OutOfMemoryError() else 2147483645)
                        } else if (!iterator.hasNext()) {
                            // A fresh array is cut down to the count actually read, while the
                            // caller's array keeps its length and gets a null marker.
                            return if (target === array) {
                                array[index] = null
                                array
                            } else target.copyOf(index)
                        }
                    }
                } else if(array.isNotEmpty()) array[0] = null
            }
            return array
        }

        /**
         * Like toArrayInto but always allocates, starting at size and trimming to the number of
         * elements read.
         */
        fun toArrayCopy(collection: Collection<*>): Array<Any?> {
            val size = collection.size
            if (size != 0) {
                val iterator = collection.iterator()
                if(iterator.hasNext()) {
                    var array = arrayOfNulls<Any>(size)
                    var index = 0
                    while(true) {
                        array[index++] = iterator.next()
                        if(index >= array.size) {
                            if(!iterator.hasNext()) return array
                            // grow by half, capped just below Int.MAX_VALUE
                            array = array.copyOf((index * 3 + 1).ushr(1).takeIf { it > index } ?: if (index >= 2147483645) throw OutOfMemoryError() else 2147483645)
                        } else if (!iterator.hasNext()) {
                            break
                        }
                    }
                    return array.copyOf(index)
                }
            }
            return EMPTY_ARRAY
        }

        @JvmStatic
        fun powerOfTwo(b: Byte): Short = if(b <= 0) 0 else (1 shl b - 1).toShort()

        /**
         * Result has the sign of b when b is positive: floorMod(-7, 3) has r=-1 and returns 2.
         */
        fun floorMod(a: Int, b: Int) = (a % b).let { r -> if (r < 0) r + b else r }

        // Position of target's top-left corner relative to view's, in screen pixels
        @JvmStatic
        fun relativePos(view: View, target: View): Point {
            val targetLocation = intArrayOf(0, 0)
            val viewLocation = intArrayOf(0, 0)
            target.getLocationOnScreen(targetLocation)
            view.getLocationOnScreen(viewLocation)
            return Point(targetLocation[0] - viewLocation[0], targetLocation[1] - viewLocation[1])
        }

        // Replaces the alpha byte of an ARGB colour
        @JvmStatic
        fun withAlpha(color: Int, alpha: Int) = (color and 0xffffff) or (alpha shl 24)

        @JvmStatic
        fun divideWithRemainder(a: Int, b: Int) = Pair(a / b, a % b)

        fun charsEqual(a: Char, b: Char, ignoreCase: Boolean): Boolean {
            if(a == b) return true
            // Upper-casing both chars and then comparing their lower-case forms matches letters
            // whose case pairs differ in one direction only.
            return if(!ignoreCase) false else Character.toUpperCase(a).let { c -> Character.toUpperCase(b).let { c1 ->
                Character.toLowerCase(c) == Character.toLowerCase(c1) || c == c1
            } }
        }

        /**
         * Capacity for a hash table with load factor 0.75: 12 becomes 17, values below 3 get one
         * more, and values from 2^30 up give Int.MAX_VALUE.
         */
        fun expandedCapacity(capacity: Int) = (if(capacity < 0) capacity else if(capacity < 3) capacity + 1 else if(capacity < 0x40000000) (capacity / 0.75f + 1f).toInt() else Int.MAX_VALUE)

        fun <T> singletonListOf(obj: T): List<T> = Collections.singletonList(obj)

        /**
         * The as cast throws ClassCastException for any KClass that is not a ClassReference.
         */
        fun toJavaClass(kClass: KClass<*>): Class<*> = (kClass as ClassReference).jClass

        // Maps primitive classes to their boxed counterparts
        fun javaObjectType(kClass: KClass<*>): Class<*> {
            val jClass: Class<*> = (kClass as ClassReference).jClass
            if (!jClass.isPrimitive) return jClass
            return when (jClass.name) {
                "double" -> java.lang.Double::class.java
                "int" -> java.lang.Integer::class.java
                "byte" -> java.lang.Byte::class.java
                "char" -> java.lang.Character::class.java
                "long" -> java.lang.Long::class.java
                "void" -> java.lang.Void::class.java
                "boolean" -> java.lang.Boolean::class.java
                "float" -> java.lang.Float::class.java
                "short" -> java.lang.Short::class.java
                else -> jClass
            }
        }

        @JvmStatic
        fun trailingZeroCount(short: Short): Int {
            var one = 1
            var i = short.toInt()
            while(i and 1 == 0) {
                one++
                i = i shr 1
            }
            return one
        }

        @JvmStatic
        fun bitPositions(short: Short): List<Byte> {
            // Masked to 16 bits: a sign-extended negative Int would never shift down to 0.
            var i = short.toInt() and 0xFFFF
            val list = ArrayList<Byte>()
            var pow = 1
            while(i != 0) {
                // Positions are 1-based: 0b1010 yields [2, 4].
                if((i and 1) != 0) list.add(pow.toByte())
                i = i shr 1
                pow++
            }
            return list
        }

        @JvmStatic
        fun countNonZero(arr: ByteArray) = arr.sumOf { x -> Math.min(x.toInt(), 0x1) }

        @JvmStatic
        fun bitCount(short: Short): Int {
            var n = short.toInt()
            var count = 0
            while (n != 0) {
                n = n and (n - 1)
                count++
            }
            return count
        }

        @Throws(IOException::class)
        fun copyStream(inputStream: InputStream, outputStream: OutputStream, bufferSize: Int): Long {
            val bArr = ByteArray(bufferSize)
            var read = inputStream.read(bArr)
            var j = 0L
            while (read >= 0) {
                outputStream.write(bArr, 0, read)
                j += read
                read = inputStream.read(bArr)
            }
            return j
        }

        @JvmStatic
        fun createRange(start: Int, endExclusive: Int): IntRange = if (endExclusive <= Integer.MIN_VALUE) IntRange.EMPTY else IntRange(start, endExclusive - 1)
    }

    override fun identity(value: Int, name: String): Int = value

    override fun asInterface(binder: IBinder?): Any? {
        AssetModuleProtocol.MARKER
        // A null binder gives null. If the binder's local interface for the descriptor is an
        // AssetModuleService in this process, it is returned directly; otherwise calls go through
        // an AssetModuleServiceProxy.
        if (binder == null) return null
        val local = binder.queryLocalInterface("com.google.android.play.core.assetpacks.protocol.IAssetModuleService")
        return if (local is AssetModuleService) local else AssetModuleServiceProxy(binder)
    }

}

// The companion functions as top-level extension, infix and plain calls, imported as app.util.<name>.
fun Short.bitCount(): Int = MiscUtils.bitCount(this)
/**
 * The Short.bitCount() extension and this function would both compile to a static bitCount(short)
 * method, so this one gets a different JVM name.
 */
@JvmName("bitCountOf")
fun bitCount(short: Short): Int = MiscUtils.bitCount(short)
fun Short.bitPositions(): List<Byte> = MiscUtils.bitPositions(this)
infix fun Int.divideWithRemainder(b: Int): Pair<Int, Int> = MiscUtils.divideWithRemainder(this, b)
/**
 * Widens the Short from powerOfTwo to Int for callers.
 */
fun powerOfTwo(b: Byte): Int = MiscUtils.powerOfTwo(b).toInt()
fun trailingZeroCount(short: Short): Int = MiscUtils.trailingZeroCount(short)
fun countNonZero(arr: ByteArray): Int = MiscUtils.countNonZero(arr)
