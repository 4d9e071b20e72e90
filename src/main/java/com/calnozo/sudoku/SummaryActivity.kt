/*
 * Shows play statistics for one board size and difficulty, and lets the user step to the next
 * board size, pick a difficulty on a colour gauge, and clear the stored statistics after a
 * confirmation. onCreate takes the statistics store from the application, themes every view, takes
 * the starting selection from the intent extras or the settings, and then calls refresh. Every
 * change of selection or stored data goes through refresh, which either fills the list or shows
 * the empty message and passes the selection on to the companion. On back, a selection that
 * differs from the last one reported is broadcast.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.LightingColorFilter
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.calnozo.sudoku.ui.companions.SummaryCompanion
import com.calnozo.sudoku.ui.misc.ColourGauge
import com.calnozo.sudoku.ui.topBar.TopBarWithText

import app.asset.AssetLoader
import app.ui.UiHelper

import sudoku.game.BoardSize
import sudoku.game.SummaryStore

class SummaryActivity : Activity() {
    lateinit var topBar: TopBarWithText
    lateinit var listView: ListView
    lateinit var companion: SummaryCompanion
    lateinit var noGamesView: TextView
    lateinit var summary: SummaryStore
    lateinit var originalPuzzleStyle: BoardSize
    lateinit var puzzleStyle: BoardSize
    /**
     * Selection the screen opened with or last broadcast, compared with difficulty in
     * onBackPressed; both stay -1 until onCreate sets them.
     */
    var savedDifficulty = -1
    var difficulty = -1

    val difficultyListener = object: ColourGauge.ItemClickListener {
        override fun onItemClick(colourGauge: ColourGauge, item: Int) {
            // The gauge item index is used directly as the difficulty, so it is zero-based; the
            // clear prompt shows difficulty + 1.
            difficulty = item
            refresh()
        }
    }

    val pushButtonListener = object: View.OnClickListener {
        override fun onClick(v: View) {
            // Clicks from disabled buttons are ignored.
            if(!v.isEnabled) return

            when(v.id) {
                R.id.puzzle_style_button -> {
                    puzzleStyle = puzzleStyle.next()
                    refresh()
                }
                R.id.clear_button -> {
                    val message = resources.getString(R.string.clearSummaryPrompt, puzzleStyle.label, difficulty + 1)
                    UiHelper.showConfirmDialog(this@SummaryActivity, message, {
                        // Store key packs difficulty above the low 8 bits and the side below, e.g.
                        // difficulty 2 and side 9 give 2 * 256 + 9 = 521; a side of 256 or more
                        // would overlap the difficulty bits.
                        summary.summaries.remove(difficulty shl 8 or puzzleStyle.side)
                        summary.save()
                        // Resetting this makes onBackPressed see a changed difficulty, so the
                        // selection is broadcast on back even if the user did not change it.
                        savedDifficulty = -1
                        refresh()
                    }, null)
                }
            }
        }

    }

    fun refresh() {
        val resources = resources

        val summaryGame = summary.getSummary(puzzleStyle, difficulty)
        // A missing summary counts as zero games.
        val games = summaryGame?.games ?: 0

        // The value of whichever branch runs becomes the last argument of companion.updateStyle.
        val enableClear = if (games <= 0) {
            listView.visibility = View.INVISIBLE
            noGamesView.text = resources.getString(R.string.no_games)

            val oldBackground = noGamesView.background
            noGamesView.visibility = View.VISIBLE
            noGamesView.background = null
            noGamesView.background = oldBackground // force refresh
            true
        }
        else {
            noGamesView.visibility = View.INVISIBLE

            val items = ArrayList<Pair<Int, CharSequence>>()
            items += Pair(R.string.sumPlayed, games.toString())

            // Cannot be null here, because games is only above zero when summaryGame exists.
            val solvedGames = summaryGame!!.solved
            // games is at least 1 here; integer division truncates, e.g. 7 solved of 9 gives 77.
            val percent = solvedGames * 100 / games
            items += Pair(R.string.sumSolved, resources.getString(R.string.solved_format, solvedGames, percent))
            items += Pair(R.string.sumDurAvg, UiHelper.formatDuration(summaryGame.averageDuration))
            // Best time and dates are shown only when at least one game was solved.
            if(solvedGames > 0) {
                items += Pair(R.string.sumDurBest, UiHelper.formatDuration(summaryGame.leastDuration))
                items += Pair(R.string.sumBestDate, UiHelper.formatDate(resources, summaryGame.leastDate, true))
                items += Pair(R.string.sumLastSolved, UiHelper.formatDate(resources, summaryGame.lastSolvedDate, true))
            }

            // The adapter is installed in onCreate before the first refresh, so this cast holds.
            val adapter = listView.adapter as SummaryListAdapter
            adapter.items = items
            adapter.notifyDataSetChanged()
            listView.visibility = View.VISIBLE
            false
        }

        companion.updateStyle(puzzleStyle, difficulty, enableClear)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_summary)

        val app = application as VersatileSudoku

        val settings = app.settings
        summary = app.summary

        topBar = (findViewById<View>(R.id.topBar) as TopBarWithText).apply { setText(R.string.gameSummary) }
        listView = (findViewById<View>(R.id.list) as ListView).apply { adapter = SummaryListAdapter(this@SummaryActivity) }
        noGamesView = findViewById(R.id.nogames)

        companion = (findViewById<View>(R.id.companion) as SummaryCompanion).apply{
            setOnDifficultyListener(difficultyListener)
            setOnPushButtonClickListener(pushButtonListener)
        }

        // Fetch colours from the current theme
        val theme = settings.theme

        val resources = resources
        val captionColor = theme.getAccentDark(resources)
        val background = theme.getAccentLight(resources)

        // One drawable serves as background for both the list and the empty message, so only one
        // of them is shown at a time.
        val messageBkgr = GradientDrawable().apply{
            setStroke(resources.getDimensionPixelSize(R.dimen.msgBkgrStrokeWidth), captionColor)
            setColor(UiHelper.applyAlphaAndBrightness(background, coeffB = 0.8f))
        }

        for(view in listOf(listView, noGamesView))
            view.background = messageBkgr

        noGamesView.setTextColor(captionColor)

        // List items have a different colour
        (listView.adapter as SummaryListAdapter).apply{
            textColor = captionColor
            notifyDataSetChanged()
        }

        topBar.setColours(captionColor, background)

        // The tiled bitmap is tinted by multiplying each colour channel by the theme's light
        // accent, with nothing added.
        val bkgrBitmap = AssetLoader.sharedInstance.loadBitmap(this, "info_bkgr")
        val bkgr = BitmapDrawable(resources, bkgrBitmap).apply{
            setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            colorFilter = LightingColorFilter(background, 0)
        }

        findViewById<View>(R.id.contentView).background = bkgr

        // Assigning a divider drawable replaces the divider height with the drawable's intrinsic
        // height, which a ColorDrawable does not have, so the height is saved and put back.
        val dividerHeight = listView.dividerHeight
        listView.divider = ColorDrawable(captionColor)
        listView.dividerHeight = dividerHeight

        val cancelColor = background
        val cancelBackground = UiHelper.createStateDrawable(this, cancelColor, null)

        companion.applyColours(captionColor, background, cancelBackground)

        // An explicit board size in the intent wins; otherwise the one from the settings is used.
        val selectedPuzzleStyle = intent.getSerializableExtra("com.calnozo.sudoku.Value1") as? BoardSize
        originalPuzzleStyle = selectedPuzzleStyle ?: settings.lineCapacity

        // Difficulty from the intent, defaulting to the last one played.
        savedDifficulty = intent.getIntExtra("com.calnozo.sudoku.Value2", settings.lastDifficulty)
        difficulty = savedDifficulty
        puzzleStyle = originalPuzzleStyle

        refresh()
    }

    override fun onBackPressed() {
        // The saved values are updated before sending, so a repeated back press does not broadcast
        // again.
        if(difficulty != savedDifficulty || puzzleStyle != originalPuzzleStyle) {
            // Broadcast the changed selection
            originalPuzzleStyle = puzzleStyle
            savedDifficulty = difficulty
            val data = Intent("com.calnozo.sudoku.DifficultyChanged").apply{
                putExtra("com.calnozo.sudoku.Value1", puzzleStyle)     // puzzle style
                putExtra("com.calnozo.sudoku.Value2", difficulty)      // puzzle difficulty
            }
            sendBroadcast(data)
        }

        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        (application as VersatileSudoku).cancelToast()
        UiHelper.setImmersiveMode(window)
    }

    /**
     * Lists label and value pairs in which the first element is a string resource id and the
     * second is already formatted text.
     */
    class SummaryListAdapter(context: Context) : BaseAdapter() {
        val inflater = LayoutInflater.from(context)
        var items: List<Pair<Int, CharSequence>>? = null
        var textColor = 0
        val resources = context.resources

        /**
         * Until items are set the list is empty; getItem and getView expect items to be set.
         */
        override fun getCount() = items?.size ?: 0
        override fun getItem(position: Int) = items!![position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when the list offers one, and inflates a new row only
            // otherwise.
            val view = convertView ?: inflater.inflate(R.layout.summary_line, parent, false)
            val item = items!![position]
            val textViews = listOf(
                view.findViewById<View>(R.id.title) as TextView,
                view.findViewById<View>(R.id.value) as TextView)

            for(tv in textViews) {
                tv.setTextColor(textColor)
            }

            val (textId, value) = item
            textViews[0].text = resources.getText(textId)
            textViews[1].text = value
            return(view)
        }
    }
}
