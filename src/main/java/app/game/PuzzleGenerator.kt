package app.game

import app.asset.Solver
import app.util.bitCount
import app.util.bitPositions
import app.util.divideWithRemainder
import app.util.powerOfTwo
import sudoku.game.BoardSize
import kotlin.random.Random

/**
 * Builds a puzzle with a unique solution: spread random clues, then clues that split the remaining
 * solutions, then filler clues up to the difficulty's count.
 */
class PuzzleGenerator(puzzleStyle: BoardSize) {
    private var style: BoardSize = puzzleStyle

    // Generate a puzzle and return the clues and solution.
    fun generate(diffIndex: Int): Pair<ByteArray, ByteArray> {
        val side = style.side
        val totalCells = style.cellCount
        val cellOrder = style.cellOrder
        val defaultCandidateValue = style.fullMask
        val layout = style.coordinator
        val solver = Solver(style)

        // Iterative spread algorithm:
        // Place a random digit at a random cell position.
        // Remove this candidate from all peer cells.
        // Fill a clue-list with the cells having the most candidates and repeat until minClues is met.

        // The board being built. A cell value of 0 marks an empty cell.
        val digits = ByteArray(totalCells)
        // The cells initialised with all candidates.
        val candidateMaps = ShortArray(totalCells) { defaultCandidateValue }
        val availableCells = cellOrder.toMutableList()
        // Each placed digit is removed from all its row, column and box peers, so later random
        // clues never repeat it in those lines.
        repeat(style.minClues) {
            val cell = availableCells.random(Random)
            val candidateMap = candidateMaps[cell]
            val chosenDigit = candidateMap.bitPositions().random(Random).toByte()
            val digitBit = powerOfTwo(chosenDigit)
            digits[cell] = chosenDigit
            val invertedDigitField = digitBit.inv()
            val (row, col) = cell.divideWithRemainder(side)
            for (peerIndices in layout.peersOf(row, col)) {
                for (peer in peerIndices) {
                    candidateMaps[peer] =
                        (candidateMaps[peer].toInt() and invertedDigitField).toShort()
                }
            }
            // The filled cell has no candidates left.
            candidateMaps[cell] = 0
            // Clear the available list and only add the preferred eligible cells again
            availableCells.clear()
            var maxBitCount = 0
            // Put the empty cells with the most candidates on the list
            for (i in cellOrder) {
                if (digits[i].toInt() == 0) {
                    val bits = candidateMaps[i].bitCount()
                    // Ties are all kept and a higher count restarts the list; after the first
                    // clue, cells outside its lines still hold every candidate and are the only
                    // ones listed.
                    if (bits >= maxBitCount) {
                        if (bits > maxBitCount) {
                            maxBitCount = bits
                            availableCells.clear()
                        }
                        availableCells.add(i)
                    }
                }
            }
        }
        var chosenSolution = solver.solveCandidates(digits, 10)
        if (chosenSolution.isEmpty()) {
            // The clues admit no solution, so remove clues in random order until it is solvable.
            // An empty board is solvable, so the loop ends with a solution.
            val solvableCheck = digits.indices.filter { digits[it].toInt() != 0 }.shuffled()
            for (cell in solvableCheck) {
                digits[cell] = 0
                chosenSolution = solver.solveCandidates(digits, 10)
                if (chosenSolution.isNotEmpty()) break
            }
        }
        // Add clues until the solution is unique.
        while (chosenSolution.size > 1) {
            // A map where each key contains the cell index and digit value.
            // The value contains a list of solution indices.
            val cellDigitSolutions: MutableMap<Int, MutableList<Int>> =
                mutableMapOf()
            for ((potentialSolutionIndex, solution) in chosenSolution.withIndex()) {
                // Generate a key-value compatible with a map: cell followed by digit (the ranges must match).
                for ((cell, digitValue) in solution.withIndex()) {
                    // The cell index goes above the low byte, which holds the digit.
                    val key = cell shl 8 or digitValue.toInt()
                    val list = cellDigitSolutions.getOrElse(key) { mutableListOf() }
                    list += potentialSolutionIndex
                    cellDigitSolutions[key] = list
                }
            }
            // Choose the cell-digit pairs which appear in the fewest solutions.
            var mostCommonSolution = Int.MAX_VALUE
            val winningPairs = mutableListOf<Triple<Int, Byte, IntArray>>()
            // The solutions differ in some cell, so at least one pair appears in fewer than all of
            // them; placing it shrinks the list, so the loop ends.
            for (pair in cellDigitSolutions.entries) {
                val appearances = pair.value.size
                if (appearances > mostCommonSolution) continue
                if (appearances < mostCommonSolution) {
                    winningPairs.clear()
                    mostCommonSolution = appearances
                }
                winningPairs += Triple(
                    pair.key shr 8, (pair.key and 0xFF).toByte(), pair.value.toIntArray()
                )
            }
            // Place one of these pairs as a clue.
            val winningPair = winningPairs.random(Random)
            digits[winningPair.first] = winningPair.second
            // Below 10 entries the list was not cut off, so the solutions holding the new clue are
            // exactly those indexed in winningPair.third.
            chosenSolution = if (chosenSolution.size < 10) {
                winningPair.third.map { chosenSolution[it] }.toTypedArray()
            } else {
                // The solution list may have been cut off at the limit, so solve again.
                solver.solveCandidates(digits, 10)
            }
        }
        // Get the single solution from the candidate list.
        val bestSolution = chosenSolution[0]
        // Add clues from the solution until the clue count of the given difficulty is reached.
        val minClues = style.lineCapacities[diffIndex]
        val pool = mutableListOf<Int>()
        for (i in cellOrder) {
            if (digits[i].toInt() == 0) {
                pool += i
            }
        }
        // The number of clues already in the grid including the randomly placed ones.
        var existingClues = totalCells - pool.size
        // Clues are only added, never removed, so a grid already at or above the target stays as
        // is; filling from the unique solution keeps it unique.
        if (existingClues < minClues) {
            val shuffledClues = pool.shuffled()
            for (cell in shuffledClues) {
                digits[cell] = bestSolution[cell]
                if (++existingClues >= minClues) break
            }
        }

        // chosenSolution[0] is the same array as bestSolution.
        return Pair(digits, chosenSolution[0])
    }
}
