/*
 * Runs the start screen: a top bar, a companion panel with the style and difficulty selection,
 * three menu buttons, and a board behind them that plays an endless animation of generated
 * puzzles. Theme colours come from SettingsStore and are spread over all views by applyTheme, at
 * creation and whenever a settings broadcast arrives. The animation runs on a PuzzleAnimator
 * thread held in animatorThread and pushes every frame to the board on the main thread. onResume
 * starts that thread, onPause interrupts it, and showStyleDiff replaces it through a helper thread
 * and AnimatorStarter. One click listener maps view ids to the activities to launch.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.LightingColorFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.asset.AssetLoader
import com.calnozo.sudoku.ui.board.BoardStart
import com.calnozo.sudoku.ui.companions.StartCompanion
import com.calnozo.sudoku.ui.misc.GradientFrameLayout
import com.calnozo.sudoku.ui.topBar.TopBarWithVersion
import sudoku.game.IntentTokenHelper
import sudoku.game.BoardSize
import sudoku.game.SettingsStore
import app.game.PuzzleGenerator
import kotlin.reflect.KClass
import app.ui.UiHelper
import app.util.MiscUtils

class StartActivity : Activity() {
    /**
     * The running PuzzleAnimator, or null after onPause. Only the main thread assigns it; helper
     * threads in showStyleDiff read it to interrupt and join.
     */
    private var animatorThread : Thread? = null

    private lateinit var topBar : TopBarWithVersion
    private lateinit var companion : StartCompanion
    private lateinit var settings : SettingsStore
    private lateinit var topButtons : Array<Button>
    private lateinit var styleDiffView : TextView
    private lateinit var animationParent : BoardStart
    private lateinit var gradientFrame : GradientFrameLayout

    /**
     * Needs settings, topBar, topButtons, animationParent, gradientFrame and companion to be
     * initialised already, otherwise a lateinit access throws; onCreate calls it only after all of
     * them are assigned.
     */
    private fun applyTheme()
    {
        val theme = settings.getTheme()
        val colour0 = theme.getAccentDark(resources)
        val colour1 = theme.getAccentLight(resources)
        val colour2 = theme.getChecked(resources)

        var bitmap : Bitmap? = AssetLoader.sharedInstance.loadBitmap(this, "pc_game")
        if (bitmap != null) {
            val drawable = BitmapDrawable(resources, bitmap)
            // Multiplying by colour0 and adding nothing scales each channel of the logo, so white
            // pixels take the accent colour and black pixels stay black.
            drawable.colorFilter = LightingColorFilter(colour0, 0x000000)
            val imageView = findViewById<ImageView>(R.id.devLogo)
            imageView.setImageDrawable(drawable)
        }

        topBar.setColours(colour0, colour1)

        val window = window
        if (window != null) UiHelper.setStatusBarColor(window, colour0)

        animationParent.background.applyStyle(theme)

        gradientFrame.setColours(colour0, colour1)

        val stateDrawable = UiHelper.createStateDrawable(this, colour1, colour2)
        // Each button gets its own copy from the constant state, so the pressed state of one
        // button does not show on the others. If the constant state is null, the buttons keep
        // their current text colour and background.
        val innerConstantState = stateDrawable.constantState
        if (innerConstantState != null) {
            for (button in topButtons) {
                button.setTextColor(colour0)
                button.background = innerConstantState.newDrawable()
            }
        }

        companion.setBackgroundColor(colour0)
        var view : View = companion.getChildAt(0)
        // The first child of the companion gets colour1 passed through applyAlphaAndBrightness
        // with a brightness coefficient of 0.85.
        view.setBackgroundColor(UiHelper.applyAlphaAndBrightness(colour1, coeffB = 0.85f))

        // The gauge is kept out of the recursive styling and is coloured afterwards through its
        // own applyColour.
        val ignoreSet = setOf(companion.gauge)
        with(UiHelper) { companion.applyStyleRecursively(colour0, stateDrawable, ignoreSet) }
        companion.gauge.applyColour(colour0, colour1)

    }

    /**
     * The title shows the difficulty one-based, so difficulty 0 appears as 1. The helper thread
     * waits with join off the main thread, so the UI is not blocked while the old animator
     * finishes a sleep or a frame.
     */
    fun showStyleDiff(puzzleStyle: BoardSize, difficulty : Int)
    {
        val title : String = resources.getString(R.string.title_style_diff, puzzleStyle.label, difficulty + 1)
        styleDiffView.setText(title)

        // Interrupting the current animator and starting the helper happen under the activity
        // lock, so two quick calls cannot interleave. The helper reads animatorThread only when it
        // runs; if onPause has cleared it by then, join is skipped.
        synchronized(this)
        {
            animatorThread?.interrupt()
            val thread: Thread = Thread {
                animatorThread?.join()
                val task = AnimatorStarter(this, puzzleStyle, difficulty);
                runOnUiThread(task)
            }
            thread.start()
        }
    }
    private class AnimatorStarter(
        private val activity: StartActivity,
        private val puzzleStyle: BoardSize,
        private val difficulty : Int
    ) : Runnable {
        override fun run() {
            // Several helpers can wait on the same animator: one overtaken by a newer selection
            // starts nothing, and the newest stops any animator an earlier helper has started.
            if (puzzleStyle != activity.companion.style || difficulty != activity.companion.difficulty) return
            activity.animatorThread?.interrupt()
            // The cell layout is switched before the new animator exists, so its first loadPuzzle
            // matches the new style.
            activity.animationParent.setPuzzleStyle(puzzleStyle)
            activity.animatorThread = PuzzleAnimator(activity.animationParent, puzzleStyle, difficulty)
            activity.animatorThread!!.start()
        }
    }

    /**
     * Each cycle blanks the board, generates a puzzle, fades in channel 0 over 250 steps of 16 ms
     * (about 4 s), holds 3 s, fades in the solution channel the same way, holds 8 s, fades both
     * out and waits 1.5 s. That is roughly 24.5 s per cycle plus main-thread time. An interrupt
     * during a sleep throws InterruptedException, and the catch ends the thread quietly.
     */
    private class PuzzleAnimator(
            private val board : BoardStart,
            private val puzzleStyle : BoardSize,
            private val difficulty : Int
    ) : Thread()
    {
        override fun run()
        {
            val numCells = puzzleStyle.cellCount
            val coveredCells = puzzleStyle.cellOrder
            // Both arrays are reused in every cycle. Only indices in cellOrder are overwritten, so
            // all other cells stay 0.
            val values = ShortArray(numCells) { _ -> (0)}
            val colours = ByteArray(numCells) { _ -> (0)}

            try
            {
                // Zeroes both channel weights and loads the all-zero arrays, so the board starts
                // blank before the first puzzle is generated.
                UiHelper.runOnMainThreadAndWait(500)
                {
                    for (channel in colorIndices)
                        board.setWeight(channel, 0.0f)
                    board.loadPuzzle(values, colours)
                }

                while (true)
                {
                    val puzzleGraph = PuzzleGenerator(puzzleStyle).generate(difficulty)
                    val coverage = puzzleGraph.component1()
                    val clues = puzzleGraph.component2()

                    for (i in coveredCells)
                    {
                        values[i] = MiscUtils.powerOfTwo(clues[i])
                        // A cell with coverage above 0 gets channel 0, and any other cell gets the
                        // solution channel; for example, coverage 2 selects colorIndices[0], which
                        // is 0.
                        colours[i] = colorIndices[if (coverage[i] > 0) 0 else 1].toByte()
                    }
                    // Fade in the first channel
                    for (i in 1..250)
                    {
                        sleep(16)
                        UiHelper.runOnMainThreadAndWait(500)
                        {
                            // The weight climbs from 1/250 = 0.004 up to 1.0, one step per frame.
                            board.setWeight(0, i / 250.0f)
                            board.loadPuzzle(values, colours)
                        }
                    }

                    sleep(3000)
                    // Fade in the second channel
                    for (i in 1..250)
                    {
                        sleep(16)
                        UiHelper.runOnMainThreadAndWait(500)
                        {
                            board.setWeight(IntentTokenHelper.solutionIndex, i / 250.0f)
                            board.loadPuzzle(values, colours)
                        }
                    }

                    sleep(8000)
                    // Fade out all channels
                    for (i in 249 downTo 0)
                    {
                        sleep(16)
                        UiHelper.runOnMainThreadAndWait(500)
                        {
                            // The fade-out goes from 249/250 = 0.996 down to 0 and sets both
                            // channels together.
                            val weight = i / 250.0f
                            for (channel in colorIndices)
                                board.setWeight(channel, weight)
                            board.loadPuzzle(values, colours)
                        }
                    }

                    sleep(1500)
                }
            }
            catch (e : InterruptedException) { }
        }
        companion object
        {
            // Serves both as the colour value stored per cell and as the channel id passed to
            // setWeight, so those two uses must stay in step.
            private val colorIndices : IntArray = intArrayOf(0, IntentTokenHelper.solutionIndex)          // Colour channel IDs
        }
    }

    /**
     * Every broadcast restores immersive mode first and is then dispatched by its action.
     */
    private val settingsReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context?, intent: Intent?)
        {
            val window : Window = window
            UiHelper.setImmersiveMode(window)

            if (intent != null)
            {
                when (intent.action)
                {
                    "com.calnozo.sudoku.PointsChanged" ->
                        topBar.updatePoints()

                    "com.calnozo.sudoku.SettingsChanged" ->
                        applyTheme()

                    "com.calnozo.sudoku.DifficultyChanged" ->
                    {
                        // Value1 must deserialise to a BoardSize and Value2 must be non-negative.
                        // A missing Value2 yields -1, so the broadcast is ignored.
                        val puzzleStyle = intent.getSerializableExtra("com.calnozo.sudoku.Value1")
                        val difficulty = intent.getIntExtra("com.calnozo.sudoku.Value2", -1)

                        if ((puzzleStyle is BoardSize) && (difficulty >= 0))
                            companion.applyStyle(puzzleStyle, difficulty)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        topBar = findViewById<TopBarWithVersion>(R.id.topBar)
        companion = findViewById<StartCompanion>(R.id.companion)
        // clickListener is a property initialiser and is already set during construction, before
        // onCreate runs.
        companion.setButtonsClickListener(clickListener)
        topBar.setOnPointViewClickListener(clickListener)

        topButtons = UiHelper.createCtrlButtons(this, menuButtons, null)
        for (b in topButtons) b.setOnClickListener(clickListener)
        styleDiffView = findViewById<TextView>(R.id.style_diff_view)
        gradientFrame = findViewById<GradientFrameLayout>(R.id.gradientFrame)

        settings = (application as VersatileSudoku).getSettings()

        // The first title comes from the saved lineCapacity and lastDifficulty, shown one-based.
        var title : String = resources.getString(R.string.title_style_diff, settings.lineCapacity.label, settings.lastDifficulty + 1)
        styleDiffView.setText(title)

        animationParent = findViewById<BoardStart>(R.id.cell_group)
        applyTheme()

        val filter = IntentFilter().apply()
        {
            addAction("com.calnozo.sudoku.PointsChanged")
            addAction("com.calnozo.sudoku.SettingsChanged")
            addAction("com.calnozo.sudoku.DifficultyChanged")
        }
        // The receiver is registered on the application, so it outlives configuration changes of
        // this activity and is removed in onDestroy.
        // Not exported: only this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) application.registerReceiver(settingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else application.registerReceiver(settingsReceiver, filter)
    }

    override fun onResume()
    {
        super.onResume()
        UiHelper.setImmersiveMode(window)

        val theme = settings.getTheme()
        UiHelper.setStatusBarColor(window, theme.getAccentDark(resources))

        topBar.updatePoints()
        companion.refreshSummary()
        for (button in topButtons) button.visibility = View.VISIBLE

        // onPause always clears the field, so each resume starts a fresh animator from the
        // companion's current selection.
        if (animatorThread == null)
        {
            val puzzleStyle = companion.getCurrentStyle()
            animationParent.setPuzzleStyle(puzzleStyle)
            val difficulty = companion.getCurrentDifficulty()
            animatorThread = PuzzleAnimator(animationParent, puzzleStyle, difficulty).also { it.start() }
        }
    }

    override fun onAttachedToWindow() {
        (application as VersatileSudoku).billingHelper.onStart(this)
    }

    override fun onDestroy() {
        // Unregisters from the application context, the same context the receiver was registered
        // on in onCreate.
        this.applicationContext.unregisterReceiver(settingsReceiver)
        super.onDestroy()
    }

    override fun onPause()
    {
        // The buttons are hidden again here and shown in onResume.
        for (button in topButtons) button.setVisibility(View.INVISIBLE)

        // Clearing the field after the interrupt lets onResume start a new animator.
        animatorThread?.interrupt()
        animatorThread = null

        super.onPause()
    }

    /**
     * Each branch picks the activity to start, an optional string resource announced in a toast,
     * and whether to pass the current style and difficulty as extras. Branches that return early
     * launch nothing.
     */
    private val clickListener = View.OnClickListener { view: View ->
        val activityType : KClass<out Activity>
        val msgSrc : Int?
        val extras : Boolean

        when(view.id)
        {
            R.id.pointsView, R.id.more_points_button ->
            {
                activityType = PointsActivity::class
                msgSrc = null
                extras = false
            }

            R.id.summary_button ->
            {
                activityType = SummaryActivity::class
                msgSrc = R.string.gameSummary
                extras = true
            }

            R.id.game_button ->
            {
                val sudokuContext = companion.sudokuContext
                val currentStyle = companion.style
                val currentDifficulty = companion.difficulty

                // The selection is written to settings only when it differs from the stored one,
                // and always before GameActivity is started.
                if ((currentStyle != sudokuContext.lineCapacity) || (currentDifficulty != sudokuContext.lastDifficulty))
                {
                    sudokuContext.lineCapacity = currentStyle
                    sudokuContext.lastDifficulty = currentDifficulty
                    sudokuContext.save()
                }

                activityType = GameActivity::class
                msgSrc = R.string.game
                extras = false
            }

            R.id.demo_button ->
            {
                activityType = DemoDialogActivity::class
                msgSrc = null
                extras = true
            }

            R.id.puzzle_style_button ->
            {
                // Cycles to the next style and restarts the background animation through
                // showStyleDiff instead of launching anything.
                companion.style = companion.style.next()
                companion.refreshSummary()
                (companion.getContext() as StartActivity).showStyleDiff(companion.style, companion.difficulty)

                return@OnClickListener
            }

            R.id.more_games_button ->
            {
                activityType = MoreGamesActivity::class
                msgSrc = R.string.moreGames
                extras = false
            }

            R.id.help_button ->
            {
                activityType = WebViewActivity::class
                msgSrc = R.string.information
                extras = false
            }

            R.id.settings_button ->
            {
                activityType = SettingsActivity::class
                msgSrc = null
                extras = false
            }

            else ->
                return@OnClickListener
        }

        if (msgSrc != null)
        {
            // Line breaks in the label become spaces before it is put into launchPage. Cancelling
            // the previous toast keeps quick taps from queueing messages.
            val msg = resources.getString(msgSrc).replace('\n', ' ')
            val launch = resources.getString(R.string.launchPage, msg)
            val sudokuApp = application as VersatileSudoku
            sudokuApp.toast?.cancel()
            sudokuApp.toast = UiHelper.showToast(sudokuApp, launch)
        }

        val intent = Intent(this@StartActivity, activityType.java)
        if (extras)
        {
            // Uses the same keys that the DifficultyChanged broadcast reads.
            intent.putExtra("com.calnozo.sudoku.Value1", companion.getCurrentStyle())
            intent.putExtra("com.calnozo.sudoku.Value2", companion.getCurrentDifficulty())
        }

        startActivity(intent)
    }

    companion object
    {
        // Pairs a button id with a name and is passed to createCtrlButtons, whose result becomes
        // topButtons.
        val menuButtons : Array<Pair<Int, String>> = arrayOf(
            Pair(R.id.more_points_button, "more_games"),
            Pair(R.id.puzzle_style_button, "puzzle_style"),
            Pair(R.id.settings_button, "settings"))
    }
}
