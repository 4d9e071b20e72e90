/*
 * Start-screen panel that inflates companion_start, creates five menu buttons, and shows a
 * difficulty gauge with a small summary view. Board style and difficulty start from the app
 * settings. The panel listens to its own gauge, so a tap goes through applyStyle. applyStyle
 * stores the new values, moves the gauge selection, refreshes the summary and passes the choice to
 * the hosting StartActivity.
 */
package com.calnozo.sudoku.ui.companions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import com.calnozo.sudoku.R
import com.calnozo.sudoku.StartActivity
import com.calnozo.sudoku.VersatileSudoku
import com.calnozo.sudoku.ui.misc.ColourGauge
import com.calnozo.sudoku.ui.misc.SummaryViewMicro
import sudoku.game.BoardSize
import sudoku.game.SettingsStore
import app.ui.UiHelper

class StartCompanion(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs),
    ColourGauge.ItemClickListener
{
    companion object {
        val buttonIdsAndNames = arrayOf(
            Pair(R.id.game_button, "play"),
            Pair(R.id.demo_button, "demo"),
            Pair(R.id.help_button, "info"),
            Pair(R.id.summary_button, "summary"),
            Pair(R.id.more_games_button, "more_games")
        )
    }
    private val menuButtons: Array<Button>
    val gauge: ColourGauge
    private val summaryView: SummaryViewMicro

    var style: BoardSize
    var difficulty: Int = 0
    val sudokuContext: SettingsStore

    init {
        val context = getContext()
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.companion_start, this)

        menuButtons = UiHelper.createCtrlButtons(context, buttonIdsAndNames, this)
        gauge = findViewById(R.id.colour_gauge)
        gauge.setOnItemClickListener(this)
        summaryView = findViewById(R.id.summary)

        val application = (context.applicationContext) as VersatileSudoku
        sudokuContext = application.settings
        // Changes made through applyStyle are kept only in these fields; nothing here writes them
        // back to the settings.
        style = sudokuContext.lineCapacity
        difficulty = sudokuContext.lastDifficulty

        gauge.selectedIndex = difficulty
        summaryView.updateSummary(style, difficulty)
    }

    fun setButtonsClickListener(listener: OnClickListener) {
        for (button in menuButtons)
            button.setOnClickListener(listener)
    }

    fun getCurrentStyle() = style

    fun getCurrentDifficulty() = difficulty

    override
    // A gauge tap keeps the current style and uses the item index as the difficulty; tapping item
    // 2 calls applyStyle(style, 2).
    fun onItemClick(gauge: ColourGauge, itemIndex: Int) {
        applyStyle(style, itemIndex)
    }

    // The context must be a StartActivity, or the final cast throws, and that comes after the
    // fields, gauge and summary are already updated.
    fun applyStyle(newStyle: BoardSize, newDifficulty: Int) {
        this.style = newStyle
        this.difficulty = newDifficulty
        gauge.selectedIndex = difficulty
        refreshSummary()
        (context as StartActivity).showStyleDiff(style, difficulty)
    }

    fun refreshSummary() {
        summaryView.updateSummary(style, difficulty)
    }
}
