/*
 * Inflates summary_view into itself and exposes its games TextView and duration group for callers
 * to fill, keeping the application's SummaryStore at hand; it writes no text itself.
 */
package com.calnozo.sudoku.ui.misc

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.calnozo.sudoku.R
import com.calnozo.sudoku.VersatileSudoku
import sudoku.game.SummaryStore

class SummaryView(ctx: Context, attrs: AttributeSet) : FrameLayout(ctx, attrs) {

    /**
     * The cast requires the application object to be a VersatileSudoku.
     */
    val statistics: SummaryStore = (this.context.applicationContext as VersatileSudoku).summary
    val gamesView: TextView
    val durationView: ViewGroup

    init {
        val root = LayoutInflater.from(this.context).inflate(R.layout.summary_view, this, true) as ViewGroup
        gamesView = root.findViewById(R.id.games)
        durationView = root.findViewById(R.id.duration)
    }
}
