/*
 * Shows a short played and solved summary for one board size and mode, read from the application's
 * SummaryStore. updateSummary either shows the no-games text or fills the content group with
 * formatted counts, making only one of the two visible.
 */
package com.calnozo.sudoku.ui.misc

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.calnozo.sudoku.R
import com.calnozo.sudoku.VersatileSudoku
import sudoku.game.BoardSize
import sudoku.game.SummaryStore

class SummaryViewMicro(ctx: Context, attrs: AttributeSet) : FrameLayout(ctx, attrs) {

    val statistics: SummaryStore = (this.context.applicationContext as VersatileSudoku).summary
    val noGamesView: TextView
    val contentView: ViewGroup

    init {
        val root = LayoutInflater.from(this.context).inflate(R.layout.summary_view_micro, this, true) as ViewGroup
        noGamesView = root.findViewById(R.id.nogames)
        contentView = root.findViewById(R.id.contentView)
    }

    fun updateSummary(puzzleStyle: BoardSize, mode: Int) {
        val summary: SummaryStore.Summary? = this.statistics.getSummary(puzzleStyle, mode)
        // A missing summary counts as zero games, so null and empty share the no-games branch.
        val games = summary?.games ?: 0

        if (games <= 0) {
            contentView.visibility = View.INVISIBLE
            noGamesView.visibility = View.VISIBLE
        }
        else {
            noGamesView.visibility = View.INVISIBLE
            // Non-null here, since a positive game count can only come from a summary.
            val solved = summary!!.solved
            // Rounded percentage of solved games
            val percent = (solved * 100 + (games shr 1)) / games

            val txt1 = contentView.findViewById<TextView>(R.id.games)
            txt1.text = this.resources.getString(R.string.played_format, games)

            val txt2 = contentView.findViewById<TextView>(R.id.solved)
            // The label and the formatted count with percentage are joined with a space.
            txt2.text = this.resources.getString(R.string.sumSolved) + " " + this.resources.getString(R.string.solved_format, solved, percent)

            contentView.visibility = View.VISIBLE
        }
    }
}
