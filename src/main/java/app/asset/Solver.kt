package app.asset

import app.game.BoardLayout
import assetpacks.SplitFiles
import play.tasks.OnCanceledListener
import play.tasks.OnFailureListener
import sudoku.game.BoardSize
import app.util.MiscUtils
import java.util.concurrent.CountDownLatch
import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.math.min

/**
 * Task listener and puzzle solver; [mode] selects the role.
 */
class Solver : OnCanceledListener<Any?>, OnFailureListener {
    @JvmField
    val mode: Int

    @JvmField
    var payload: Any? = null

    /**
     * Creates a handler for the given mode; mode 2 waits on a latch.
     */
    constructor(mode: Int) {
        this.mode = mode
        // The latch is released by either callback, success in onSuccess or failure in onFailure.
        if (mode == 2) payload = CountDownLatch(1)
    }

    /**
     * Creates a handler that removes stale split files on success.
     *
     * @param coordinator A bundle record.
     */
    constructor(coordinator: SplitFiles) {
        mode = 1
        payload = coordinator
    }

    /**
     * Creates a handler that generates puzzle candidates.
     *
     * @param puzzleStyle The style whose layout is solved.
     */
    constructor(puzzleStyle: BoardSize) {
        mode = 3
        // In mode 3 the payload is the layout that solveCandidates reads.
        payload = puzzleStyle.coordinator
    }

    /**
     * Mode 1 deletes split files that are not in the result list and
     * whose version differs; other modes release the latch.
     */
    override fun onSuccess(result: Any?) {
        when (mode) {
            1 -> {
                val coordinator = payload as SplitFiles
                @Suppress("UNCHECKED_CAST")
                val activeSplits = result as List<String>
                val desiredName = coordinator.version.name()
                // A file is kept if its name is in the result list or SplitFiles.versionOf yields
                // the same value as coordinator.version.name().
                for (file in coordinator.files())
                    if (!activeSplits.contains(file.name) && SplitFiles.versionOf(
                            file, true
                        ) != desiredName
                    ) SplitFiles.delete(file)
            }

            else -> (payload as CountDownLatch).countDown()
        }
    }

    /**
     * Perform recursive examination to produce alternative
     * solutions.
     *
     * @param state    Current cell values.
     * @param maxCount Remaining allowed quantity of solutions.
     * @return All solutions found
     */
    fun solveCandidates(state: ByteArray, maxCount: Int): Array<ByteArray> {
        // Work on a copy so the caller's grid is never changed by forced placements or trial
        // values.
        val chain = state.copyOf()
        val result = ArrayList<ByteArray>()
        while (true) {
            val progressionRing = payload as BoardLayout
            // Aggregate candidates from peer groups; null when a group repeats a value.
            val candidateMap: MutableMap<Int, Short>? = run {
                val found = LinkedHashMap<Int, Short>()
                for (peerGroup in progressionRing.peerGroups) {
                    val cellIds = LinkedHashSet<Int>()
                    var usedBits = 0
                    for (cellId in peerGroup) {
                        val content = chain[cellId]
                        if (content > 0) {
                            val bits = MiscUtils.powerOfTwo(content).toInt() or usedBits
                            // If OR-ing the bit leaves the mask unchanged, the value already
                            // occurs in this group, so the grid is contradictory.
                            if (usedBits == bits) return@run null
                            usedBits = bits
                        } else cellIds.add(cellId)
                    }
                    // Purge non-candidates.
                    val mask = usedBits.inv()
                    for (cellId in cellIds) {
                        found[cellId] = ((found[cellId]?.toInt()
                            ?: progressionRing.defaultMask.toInt()) and mask).toShort()
                    }
                }
                found
            }
            val map = candidateMap ?: break
            // Find fewest number of candidates.
            val candidateCount =
                map.values.fold(Int.MAX_VALUE) { s, e -> min(s, MiscUtils.bitCount(e)) }
            // The fold starts at Int.MAX_VALUE and keeps it only when there is no empty cell, so
            // the grid is complete.
            if (candidateCount == Int.MAX_VALUE) {
                // No more empty cells, exit with puzzle.
                result.add(chain)
                break
            }
            // An empty cell with no candidates makes this branch unsolvable.
            if (candidateCount <= 0) {
                break
            }
            // Isolate cells having fewest possible values.
            val localFindings: List<Pair<Int, Byte>>
            if (candidateCount != 1) {
                val progressionRing = payload as BoardLayout
                // Values that only one cell of a group can take; null on a contradiction.
                val record: MutableMap<Int, Byte>? = run {
                    val found = LinkedHashMap<Int, Byte>()
                    for (peerGroup in progressionRing.peerGroups) {
                        val placedBits = LinkedHashMap<Byte, List<Int>>()
                        var pool = progressionRing.defaultMask
                        for (candidateCellId in peerGroup) {
                            val knownContent = chain[candidateCellId]
                            if (knownContent != 0.toByte()) {
                                val rest = MiscUtils.powerOfTwo(knownContent).inv() and pool
                                // An unchanged pool means this value was already removed from it,
                                // either placed twice or outside the default mask.
                                if (rest == pool) return@run null
                                pool = rest
                            } else map[candidateCellId]?.let {
                                for (role in MiscUtils.bitPositions(it)) {
                                    val placedCell = placedBits[role] ?: listOf()
                                    placedBits[role] = placedCell + listOf(candidateCellId)
                                }
                            }
                        }
                        for (freePos in MiscUtils.bitPositions(pool.toShort())) {
                            // A value still missing from a group with no candidate cell left
                            // cannot be placed, which is a dead end.
                            val candidateCellIds = placedBits[freePos] ?: return@run null
                            if (candidateCellIds.size == 1) {
                                val cellId = candidateCellIds[0]
                                val role = found[cellId]
                                // One cell forced to two different values is a contradiction.
                                if (role != null && role != freePos) return@run null
                                found[cellId] = freePos
                            }
                        }
                    }
                    found
                }
                localFindings = (record ?: break).entries.map { it.key to it.value }
            } else {
                localFindings = map.entries
                    .filter { MiscUtils.bitCount(it.value) == 1 }
                    .map { it.key to MiscUtils.trailingZeroCount(it.value).toByte() }
            }
            // All forced placements go in at once, then candidates are rebuilt from the updated
            // grid.
            if (localFindings.isNotEmpty()) {
                for ((cellId, value) in localFindings) chain[cellId] = value
                continue
            }
            // Trial and error recursion on a random cell having fewest candidates.
            val (index, possibility) =
                map.entries.filter { MiscUtils.bitCount(it.value) == candidateCount }.random()
            var remaining = maxCount
            for (value in MiscUtils.bitPositions(possibility)) {
                // chain is reused for every trial value; this is sound only because each recursive
                // call copies its input before placing anything.
                chain[index] = value
                val localResult = solveCandidates(chain, remaining)
                if (localResult.isEmpty())
                    continue
                result.addAll(localResult.asList())
                // Int.MAX_VALUE means no limit, so the budget is never counted down.
                if (maxCount < Int.MAX_VALUE) {
                    remaining -= localResult.size
                    // Every level stops once its budget is used, so a call with maxCount of at
                    // least 1 returns at most maxCount solutions. With maxCount 2, a first value
                    // yielding 1 leaves 1, and a second yielding 1 stops the loop.
                    if (remaining <= 0) break
                }
            }
            // The results of a branching step come only from the recursive calls.
            break
        }
        return result.toTypedArray()
    }

    /**
     * A failed task releases the latch too, so a waiter never blocks forever.
     */
    override fun onFailure(exception: Exception?) {
        (payload as CountDownLatch).countDown()
    }
}
