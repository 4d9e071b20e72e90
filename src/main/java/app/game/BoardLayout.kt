package app.game

import app.util.bitCount
import app.util.bitPositions
import app.util.divideWithRemainder
import app.util.trailingZeroCount
import sudoku.game.BoardSize
import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or

/**
 * Cell indices run row by row: index = row * size + col, so on a 9-wide board row 2, column 4 is
 * cell 22. Candidate masks hold one bit per digit, at the digit's bit position.
 */
class BoardLayout(puzzleStyle: BoardSize) {
    // Tools used when solving the puzzle

    // Board dimensions
    val size = puzzleStyle.side
    // Candidate mask with every digit set.
    val defaultMask = puzzleStyle.fullMask
    // Lines of cell positions which must pair with distinct digits.
    val peerGroups: Array<IntArray>

    // Structural properties
    // Box width in columns and box height in rows.
    private val boxSize = 3
    /**
     * Box height in rows. For size 9 boxes are 3x3; for size 6 they are 3 wide and 2 tall. With a
     * size not divisible by 3 the boxes would not tile the board.
     */
    private val boxesPerSide = size / boxSize

    init {
        // Set the period at which to repeat positions in a row.
        val stride: Int = size
        // Groups are stored rows first, then columns, then boxes, so findHiddenSingles keeps the
        // row when a cell qualifies in several lines.
        val validGroups = mutableListOf<IntArray>()

        // Rows
        for (r in 0 until size) {
            validGroups += (0 until size).map { c -> stride * r + c }.toIntArray()
        }
        // Columns
        for (c in 0 until size) {
            validGroups += (0 until size).map { r -> stride * r + c }.toIntArray()
        }
        // Boxes
        for (r0 in 0 until size step boxesPerSide) {
            for (c0 in 0 until size step boxSize) {
                // Box corners step by box height down and box width across, giving 9 boxes on a
                // 9x9 board and six 3x2 boxes on a 6x6 board.
                val group = mutableListOf<Int>()
                for (r in r0 until r0 + boxesPerSide) {
                    for (c in c0 until c0 + boxSize) {
                        group += stride * r + c
                    }
                }
                validGroups += group.toIntArray()
            }
        }
        peerGroups = validGroups.toTypedArray()
    }

    /** Returns the row, column and box containing the given cell. */
    fun peersOf(row: Int, col: Int): Array<IntArray> {
        // Only the three lines through this cell, each including the cell itself.
        val groups = mutableListOf<IntArray>()
        groups += (0 until size).map { size * row + it }.toIntArray()
        groups += (0 until size).map { it * size + col }.toIntArray()
        // Rounds down to the box corner: row 4, col 7 on a 9x9 board give row 3, column 6.
        val alignedCol = col - col % boxSize
        val alignedRow = row - row % boxesPerSide
        val group = mutableListOf<Int>()
        for (r in alignedRow until alignedRow + boxesPerSide) {
            for (c in alignedCol until alignedCol + boxSize) {
                group += size * r + c
            }
        }
        groups += group.toIntArray()
        return groups.toTypedArray()
    }

    /** Finds cells where a digit can only be placed in one place in one board line. */
    fun findHiddenSingles(candidates: ShortArray): List<Triple<Int, Byte, IntArray>> {
        // Keyed by cell so a cell found in several lines is reported once, with the first line
        // that found it.
        val output = mutableMapOf<Int, Pair<Byte, IntArray>>()
        for (group in peerGroups) {
            val digitCells = mutableMapOf<Byte, List<Int>>()
            for (cell in group) {
                // List this cell in the groups for each possible digit.
                for (digit in candidates[cell].bitPositions()) {
                    // A digit with no candidate cell in this line gets no entry and is never
                    // reported for it.
                    digitCells[digit.toByte()] = digitCells.getOrElse(digit.toByte()) { listOf() } + cell
                }
            }
            for ((digit, cells) in digitCells) {
                // The digit must appear in only one place in this line.
                if (cells.size != 1) continue
                val cell = cells[0]
                // Only a hidden single if not already eliminated as a naked single.
                if (candidates[cell].bitCount() == 1) continue
                // There is no point in reporting more than one hidden single per cell
                if (cell !in output) output[cell] = digit to group
            }
        }
        // Convert to a list of triples
        return output.map { Triple(it.key, it.value.first, it.value.second) }
    }

    /** Finds sets of n cells in a board line which have candidates all within the combined pool of n digits. */
    fun findNakedSubsets(candidates: ShortArray): List<Triple<Short, IntArray, IntArray>> {
        val output = mutableListOf<Triple<Short, IntArray, IntArray>>()
        for (group in peerGroups) {
            // Only cells with 2 or 3 candidates can join a naked pair or triple here; settled
            // cells and cells with more candidates are left out.
            val bivalues = mutableListOf<Pair<Short, Int>>()
            for (cell in group) {
                val c = candidates[cell]
                val bits = c.bitCount()
                // Collect a list of the cells with 2 or 3 candidates.
                if (bits in 2..3) {
                    bivalues += c to cell
                }
            }
            if (bivalues.size <= 1) continue
            val top = bivalues.size - 1
            for (i1 in 0 until top) {
                val c1 = bivalues[i1]
                for (i2 in i1 + 1..top) {
                    val c2 = bivalues[i2]
                    // Determine naked subsets
                    val c2Combined = (c1.first or c2.first).toShort()
                    when (c2Combined.bitCount()) {
                        2 -> {
                            // A pair of cells sharing a common set of 2 candidates.
                            // Eliminate the 2 digits from the other cells in the line.
                            val subset = filterCandidates(candidates, group, c2Combined)
                            // Only add it when a cell would be left with a single candidate.
                            if (subset.isNotEmpty()) {
                                output += Triple(c2Combined, intArrayOf(c1.second, c2.second), subset)
                            }
                        }

                        3 -> {
                            // A triple of cells sharing a common set of 3 candidates.
                            // Eliminate the 3 digits from the other cells in the line.
                            for (i3 in i2 + 1..top) {
                                val c3 = bivalues[i3]
                                // The three cells together may use only 3 digits, e.g. {1,2},
                                // {2,5} and {1,5}.
                                val c3Combined = (c2Combined or c3.first).toShort()
                                if (c3Combined.bitCount() != 3) continue
                                val subset = filterCandidates(candidates, group, c3Combined)
                                // Only add it when a cell would be left with a single candidate.
                                if (subset.isNotEmpty()) {
                                    output += Triple(c3Combined, intArrayOf(c1.second, c2.second, c3.second), subset)
                                }
                            }

                        }

                        else -> continue
                    }
                }
            }
        }
        return output
    }

    /** Collect all positions where candidates can be eliminated. */
    fun findEliminations(
        masks: ShortArray, digits: ByteArray?, cellIndex1: Int?
    ): MutableCollection<Int> {
        // The list of cell positions where a candidate may be eliminated.
        val eliminationCells = mutableSetOf<Int>()
        // A map of candidates accumulated from single rows.
        val eliminations = mutableMapOf<Int, Short>()
        // A given cell limits the check to its own row, column and box; otherwise every line is
        // scanned.
        val searchGroups: Array<IntArray> =
            if (cellIndex1 == null) peerGroups else {
                // Find the row and column of the given cell.
                val (row, col) = cellIndex1.divideWithRemainder(size)
                peersOf(row, col)
            }
        for (group in searchGroups) {
            // The digits placed more than once in this line.
            val duplicateDigits = mutableSetOf<Byte>()
            // Bit set of the digits placed in this line.
            var digitValues = 0
            // For this line, collect the placed digits and note the duplicates.
            for (cellIndex in group) {
                val bitValue = masks[cellIndex]
                // A single-bit mask counts as placed unless digits marks the cell with a negative
                // value; without digits every single-bit mask counts.
                if (bitValue.bitCount() == 1 && (digits == null || digits[cellIndex] >= 0)) {
                    // The current digit is known.
                    val newEntry = bitValue and digitValues.toShort()
                    // A bit already in digitValues means this digit was placed earlier in the
                    // line.
                    if (newEntry.toInt() != 0) {
                        // The current digit is a duplicate.
                        duplicateDigits += trailingZeroCount(bitValue).toByte()
                    } else {
                        // The current digit is valid.
                        digitValues = digitValues or bitValue.toInt()
                    }
                }
            }
            // Get the fully inverted digit bit set.
            val inverseDigitSet = digitValues.inv()
            // Get the possible digits for the unknown cell positions.
            for (cellIndex in group) {
                // Unsettled cells start from their stored mask and lose the placed digits of every
                // searched line containing them.
                val bitValue = masks[cellIndex]
                if (bitValue.bitCount() == 1 && (digits == null || digits[cellIndex] >= 0)) {
                    // The current digit is known.
                    if (trailingZeroCount(bitValue).toByte() in duplicateDigits) {
                        // The current digit is a duplicate.
                        eliminationCells += cellIndex
                    }
                } else {
                    // The cell is not settled.
                    // Remove the digits placed in this line from its candidates.
                    eliminations[cellIndex] = ((eliminations[cellIndex] ?: masks[cellIndex]).toInt() and inverseDigitSet).toShort()
                }
            }
        }
        // Report the cells whose candidate masks would change.
        for ((key, value) in eliminations) {
            // The entry starts from the stored mask, so the cell is reported only when a placed
            // digit removed one of its candidates.
            if (value != masks[key]) {
                // Have eliminated at least one candidate.
                eliminationCells += key
            }
        }
        return eliminationCells
    }

    companion object {
        /**
         * Returns the unsettled cells that would keep exactly one candidate once the given digits
         * are removed. Cells inside the subset lose all their candidates, count 0 and are never
         * returned.
         */
        private fun filterCandidates(
            candidates: ShortArray, group: IntArray, bits: Short
        ): IntArray {
            val filter = bits.inv()
            val output = mutableListOf<Int>()
            for (cell in group) {
                val c = candidates[cell]
                // Settled cells and cells with an empty mask are skipped.
                if (c.bitCount() <= 1) continue
                val newValue = c and filter
                if (newValue.bitCount() == 1) {
                    // A cell with a must-be candidate.
                    output += cell
                }
            }
            return output.toIntArray()
        }
    }
}
