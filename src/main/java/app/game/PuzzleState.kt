/*
 * Holds one puzzle in play as per-cell candidate bitmasks plus a per-cell layer number, and
 * carries it through start, edits, undo, constraint propagation, checking and storage. startPuzzle
 * builds the arrays from a generator pair. Edits through selectCell and setValueAtSelection stamp
 * cells with the layer from nextLayer. That layer grows as pushSnapshot stacks copies on snapshots
 * and drops as undo pops them. save and load pass the same keyed map through gzip and fileCipher,
 * so their keys and stream order must stay in step.
 */
package app.game

import android.content.Context
import android.os.SystemClock
import app.util.MiscUtils
import billing.StreamCrypto
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import sudoku.game.BoardSize
import sudoku.game.IntentTokenHelper

class PuzzleState {
    /**
     * One bitmask per cell; a cell counts as holding a value only when exactly one bit is set.
     */
    lateinit var maskValues: ShortArray
    lateinit var solution: ByteArray
    /**
     * Per-cell layer: -1 for an uncommitted cell, 0 for a generated given, and 1 or more for the
     * layer it was entered in.
     */
    lateinit var layerValues: ByteArray
    @JvmField
    var selLocation: Int? = null
    /**
     * Milliseconds already played; startTime is nonzero only while the timer runs, and pauseTimer
     * folds the running span into this.
     */
    var accumTime = 0L
    @JvmField
    var startTime = 0L
    var difficulty = -1
    var autoGrids = false
    var autoConsistency = false
    var startWithGrids = false
    var modified = false
    @JvmField
    var solved = false
    val snapshots = ArrayList<Snapshot>()
    var style = BoardSize.NORMAL

    class Snapshot(var masks: ShortArray, var layers: ByteArray, var selLocation: Int?)

    fun startPuzzle(puzzleStyle: BoardSize, difficulty: Int, generatorResult: Pair<ByteArray, ByteArray>) {
        this.difficulty = difficulty; this.style = puzzleStyle
        val generated = generatorResult.first
        maskValues = ShortArray(puzzleStyle.cellCount) { MiscUtils.powerOfTwo(generated[it]) }
        /**
         * Cells with a generated value above zero become givens on layer 0, which undo and
         * applySolution never touch.
         */
        layerValues = ByteArray(puzzleStyle.cellCount) { if (generated[it] > 0) 0 else -1 }
        solution = generatorResult.second
        snapshots.clear(); startTime = 0L; accumTime = 0L; autoGrids = false; autoConsistency = false
        /**
         * accumTime and modified are reset after propagation, so a fresh puzzle starts clean even
         * though propagation marks it modified.
         */
        selLocation = null; if (startWithGrids) propagateConstraints(); modified = false; solved = false; accumTime = 0L
    }

    fun applySolution() {
        IntentTokenHelper.solutionIndex.also { idx ->
            for (cell in style.cellOrder) {
                // A cell already holding its solution mask on a committed layer is left alone, so
                // only wrong or uncommitted cells are rewritten.
                if (layerValues[cell] == 0.toByte()) continue; val b = MiscUtils.powerOfTwo(solution[cell]); if (maskValues[cell] == b && layerValues[cell] >= 0) continue
                maskValues[cell] = b; layerValues[cell] = idx.toByte()
            }
        }
    }

    fun hasPendingChanges(): Boolean {
        val lastSnapshot: Snapshot? = snapshots.lastOrNull()
        if (lastSnapshot == null) {
            return when {
                // Any layer above 0 means the player committed something beyond the givens.
                layerValues.any { it > 0 } -> true
                // With startWithGrids off, multi-bit masks are the player's own marks and count as
                // changes; with it on, propagation fills them, so they don't.
                !startWithGrids -> maskValues.any { value -> MiscUtils.bitCount(value) > 1 }
                else -> false
            }
        } else return !( lastSnapshot.masks.contentEquals(maskValues) && lastSnapshot.layers.contentEquals(layerValues) )
    }

    fun undo() {
        val lastSnapshot: Snapshot? = snapshots.removeLastOrNull()
        if (lastSnapshot == null) {
            for (cell in style.cellOrder) {
                // With no snapshot left, every non-given cell is wiped to an empty mask and
                // uncommitted, then regrown by propagation when startWithGrids is on.
                if (layerValues[cell] == 0.toByte()) continue; maskValues[cell] = 0; layerValues[cell] = -1
            }
            if (startWithGrids) propagateConstraints(); selLocation = null
        } else { maskValues = lastSnapshot.masks; layerValues = lastSnapshot.layers; selLocation = lastSnapshot.selLocation }
        modified = true
    }

    fun propagateConstraints(isRealRun: Boolean = true): Int {
        // boxRows is side / 3, so side 9 gives 3 and side 6 gives 2.
        val n = style.side; val fullMask = style.fullMask; val boxRows = n / 3
        val units = buildList {
            for (row in 0 until n) { add(MiscUtils.createRange(0,n).map { n*row+it }.toIntArray()) }
            for (col in 0 until n) { add(MiscUtils.createRange(0,n).map { n*it+col }.toIntArray()) }
            // Boxes are boxRows rows by 3 columns: side 9 gives 3x3 boxes, side 6 gives 2x3 boxes.
            for (top in 0 until n step boxRows) { for (left in 0 until n step 3) { add(MiscUtils.createRange(top, top+boxRows).flatMap { row -> MiscUtils.createRange(left, left+3).map { n*row+it } }.toIntArray()) } }
        }.toTypedArray()
        // A cell seen in several units keeps the AND of each unit's allowed bits, starting from
        // fullMask, so its new mask reflects every unit it sits in rather than its current mask.
        return (maskValues to layerValues).let { (masks,layers)-> LinkedHashMap<Int,Short>().also { narrowed-> for (unit in units) {
            val openCells = mutableSetOf<Int>()
            var placedBits = 0
            for (cell in unit) {
                // Uncommitted cells count as open even with one bit set, so only committed single
                // values rule bits out of the unit.
                if (layers[cell] < 0 || MiscUtils.bitCount(masks[cell]) != 1) { openCells += cell }
                else { placedBits = placedBits or masks[cell].toInt() }
            }
            // Example: committed bits 0b110 in a row give allowed ~0b110, so each open cell there
            // loses those two bits.
            val allowedBits = placedBits.inv()
            for (cell in openCells) { narrowed[cell] = ((narrowed[cell] ?: fullMask).toInt() and allowedBits).toShort() }
        }}}.entries.let { entries ->
            var narrowedCount = 0
            for (entry in entries) {
                with(entry) {
                    if (value != maskValues[key]) {
                        // A dry run stops at the first cell that would change and returns -1; only
                        // a real run writes anything.
                        if (!isRealRun) return -1
                        maskValues[key] = value
                        // A narrowed cell is uncommitted again, even if it drops to a single bit.
                        layerValues[key] = -1
                        narrowedCount++
                    }
                }
            }
            if (narrowedCount > 0) modified = true
            return narrowedCount
        }
    }

    fun load(context: Context) {
        // The file is decrypted before it is gunzipped, the reverse of the order save writes it
        // in.
        val ois = ObjectInputStream(context.openFileInput("Game.dat").let(fileCipher::decrypt).let(::GZIPInputStream))
        val record = ois.use { it.readObject() } as HashMap<String, Any?>
        val version = record["version"] as Int
        // Records below version 2 hold every array in the chunked form that legacyDataDecomp
        // rebuilds.
        val legacy = (version < 2)
        (record["maskVals"] as ShortArray).also { valu ->
            maskValues = if (legacy) { valu.legacyDataDecomp() } else valu
        }
        (record["solution"] as ByteArray).also { valu ->
            solution = if (legacy) { valu.legacyDataDecomp() } else valu
        }
        (record["layerVals"] as ByteArray).also { valu ->
            layerValues = if (legacy) { valu.legacyDataDecomp() } else valu
        }
        selLocation = record["selLocation"] as? Int
        // A missing or unknown side keeps the style already set.
        style = BoardSize.companion.fromSide(record["lineCapacity"] as? Int) ?: style
        difficulty = record["difficulty"] as Int
        accumTime = record["accumTime"] as Long
        solved = record["solved"] as Boolean
        snapshots.clear()
        // Flags and snapshots are read only for unsolved games, matching save, which writes them
        // only then.
        if (!solved) { (record["boolMasks"] as? Int)?.let { flags -> flags.also {
            autoGrids = ((flags and 1) != 0)
            autoConsistency = ((flags and 2) != 0)
            startWithGrids = ((flags and 64) != 0)
        } }; var snapshotNumber = 0; while (true) { ++snapshotNumber
            val keyPrefix = "lsdata${snapshotNumber}"
            if (((record["${keyPrefix}.masks"] as? ShortArray)?.let { masks ->
                (record["${keyPrefix}.layers"] as ByteArray).let { layers -> if (legacy) {
                    Snapshot(masks.legacyDataDecomp(), layers.legacyDataDecomp(), record["${keyPrefix}.selLocation"] as? Int)
                } else Snapshot(masks, layers, record["${keyPrefix}.selLocation"] as? Int) }
            }?.also {
                snapshots.add(it)
            }) != null) {
            continue } else break
        } }
    }

    fun save(context: Context) {
        // Folding the running time in first means the accumTime written includes the current
        // session.
        pauseTimer()
        val record = HashMap<String, Any>().also {
            it["version"] = 2
            it["time"] = System.currentTimeMillis()
            it["difficulty"] = difficulty
            it["maskVals"] = maskValues
            it["solution"] = solution
            it["layerVals"] = layerValues
            selLocation?.also { q -> it["selLocation"] = q }
            it["accumTime"] = accumTime
            it["solved"] = solved
            it["lineCapacity"] = style.side
            // Flag bits are 1 for autoGrids, 2 for autoConsistency and 64 for startWithGrids, the
            // same bits load tests.
            if (!solved) { var flags = 0
                when {
                    autoGrids -> ++flags
                }
                when {
                    autoConsistency -> flags += 2
                }
                when {
                    startWithGrids -> flags += 64
                }
                it["boolMasks"] = flags
                snapshots.forEachIndexed { ri, snapshot ->
                    with("lsdata${ri+1}") {
                        it["${this}.masks"] = snapshot.masks
                        it["${this}.layers"] = snapshot.layers
                        snapshot.selLocation?.also { num -> it["${this}.selLocation"] = num }
                    }
                }
            }
        }
        // Closing the object stream also finishes the gzip trailer and closes the cipher and file
        // streams under it.
        ObjectOutputStream(context.openFileOutput("Game.dat", Context.MODE_PRIVATE).let(fileCipher::encrypt).let(::GZIPOutputStream)).also { oos -> oos.writeObject(record); oos.close()}
    }

    fun setValueAtSelection(short: Short?) {
        when {
            short != null -> selLocation?.also { selarea -> maskValues[selarea] = short }?.also { ep ->
                layerValues[ep] = if (short != 0.toShort()) nextLayer().toByte() else -1
                modified = true
            }
        }
    }

    fun isFilledCorrectly(): Boolean { var correct = true
        cells@ for (cell in style.cellOrder) {
            val (masks, layers) = maskValues to layerValues
            when {
                layers[cell] < 0 || MiscUtils.bitCount(masks[cell]) != 1 -> { correct = false; break@cells }
            }
            when {
                // The position of the single set bit must equal the solution entry; for example
                // mask 0b1000 matches solution 3.
                MiscUtils.trailingZeroCount(masks[cell]) != solution[cell].toInt() -> {
                    correct = false; break@cells
                }
            }
        }
        return correct
    }

    fun canAddLayer(): Boolean {
        return (hasPendingChanges() && nextLayer() < IntentTokenHelper.lastLayerIndex)
    }

    /**
     * One above the snapshot count, so with no snapshots new entries land on layer 1, above the
     * givens on layer 0.
     */
    fun nextLayer(): Int { return snapshots.size + 1 }

    fun getSelectedValue(): Short? = selLocation?.let { maskValues[it] }

    fun getElapsedTime(): Long { return if (startTime > 0) accumTime + (SystemClock.uptimeMillis() - startTime) else accumTime }

    fun pushSnapshot() {
        when {
            // pushSnapshot and canAddLayer share this bound, so no layer reaches
            // IntentTokenHelper.lastLayerIndex.
            nextLayer() < IntentTokenHelper.lastLayerIndex -> {
                snapshots.add(Snapshot(maskValues.copyOf(), layerValues.copyOf(), selLocation))
                modified = true } } }

    fun pauseTimer() {
        if (startTime > 0) { accumTime += SystemClock.uptimeMillis() - startTime; startTime = 0L } }

    fun selectCell(cell: Int): Boolean {
        selLocation = cell
        // A cell narrowed to one bit but still uncommitted is committed to the current layer when
        // selected, and true reports that change.
        return if (layerValues[cell] < 0 && MiscUtils.bitCount(maskValues[cell]) == 1) {
            layerValues[cell] = nextLayer().toByte(); modified = true; true
        } else false
    }

    fun isValidPlacement(cell: Int): Boolean {
        val invalid = BoardLayout(this.style).findEliminations(this.maskValues, this.layerValues, cell)
        // True unless BoardLayout's findEliminations result for the current arrays contains this
        // cell.
        return cell !in invalid
    }

    // Old saves store the array as chunks, each one prefixed with its element count
    private fun ShortArray.legacyDataDecomp(): ShortArray {
        val iter = iterator()
        val chunks = ArrayList<ShortArray>()
        while (iter.hasNext()) {
            // Example: [2, a, b, 1, c] gives chunks [a, b] and [c], joined as [a, b, c]; a count
            // running past the end throws.
            val count = iter.nextShort()
            chunks.add(ShortArray(count.toInt()) {
                if (!iter.hasNext()) throw IllegalArgumentException()
                iter.nextShort()
            })
        }
        // reduce throws on an empty array, so an empty legacy field fails instead of loading as
        // empty.
        return chunks.toTypedArray().reduce { acc, chunk -> acc + chunk }
    }

    // Old saves store the array as chunks, each one prefixed with a little-endian 16-bit length
    private fun ByteArray.legacyDataDecomp(): ByteArray {
        val iter = iterator()
        val chunks = ArrayList<ByteArray>()
        while (iter.hasNext()) {
            val low = iter.nextByte().toInt() and 0xff
            if (!iter.hasNext()) throw IllegalArgumentException()
            // Example: bytes [2, 0, x, y] read length 2 and yield [x, y]; a length byte with
            // nothing after it throws.
            val length = low or ((iter.nextByte().toInt() and 0xff) shl 8)
            chunks.add(ByteArray(length) {
                if (!iter.hasNext()) throw IllegalArgumentException()
                iter.nextByte()
            })
        }
        return chunks.toTypedArray().reduce { acc, chunk -> acc + chunk }
    }

    // placeholder key (24 bytes)
    companion object { val fileCipher = StreamCrypto(ByteArray(24), null) }
}
