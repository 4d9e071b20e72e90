/*
 * Runs one Sudoku game screen. It caches the activity's views, then turns cell taps, mask edits,
 * push and long-press buttons and layer gauge clicks into changes on the shared PuzzleState and
 * redraws on BoardGame and GameCompanion. startNewGame restores or generates a puzzle on a worker
 * thread and hands every view update back to the UI thread. onGameEnd records statistics, awards
 * points and starts an end animation thread kept in gameThread; a review request thread kept in
 * restoreThread must finish before the next puzzle loads. Paid help features charge points through
 * SettingsStore, and the auto modes re-run markGrids and countInconsistencies after each edit
 * through refreshActionButtons.
 */
package app.game

import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.asset.AssetLoader
import com.calnozo.sudoku.GameActivity
import com.calnozo.sudoku.R
import com.calnozo.sudoku.VersatileSudoku
import com.calnozo.sudoku.ui.board.BoardGame
import com.calnozo.sudoku.ui.companions.GameCompanion
import com.calnozo.sudoku.ui.companions.GameResultView
import com.calnozo.sudoku.ui.misc.ColourGauge
import com.calnozo.sudoku.ui.misc.GradientFrameLayout
import com.calnozo.sudoku.ui.misc.MaskSelector
import com.calnozo.sudoku.ui.topBar.TopBarWithTime
import sudoku.game.IntentTokenHelper
import sudoku.game.SettingsStore
import sudoku.game.SummaryStore
import billing.SoundEffects
import billing.SoundEffects.Tone
import app.ui.UiHelper
import app.util.MiscUtils
import java.util.Locale
import kotlin.random.Random

/**
 * Must be built after the activity's layout is inflated, because every view property is looked up
 * with findViewById while the object is constructed.
 */
class GameScreen(activity: GameActivity) {

    companion object {
        /**
         * The order of these ids fixes the order of topButtons; hideBoard, showBoard and
         * applyTheme treat the whole array the same way.
         */
        @JvmField
        val topButtonIds = arrayOf(R.id.more_points_button, R.id.settings_button)
    }

    /**
     * Also read by BoardAnimator and by showMessage through the screen it is given.
     */
    @JvmField
    val activity: GameActivity = activity

    /*
     * Cached view references.
     * */
    @JvmField
    val topBar: TopBarWithTime = activity.findViewById(R.id.topBar)
    /**
     * Board renderer; it also reports cell states (2 and 3 are checked below), which decide how
     * cells are drawn as correct.
     */
    val boardView: BoardGame = activity.findViewById(R.id.boardView)
    @JvmField
    val messageView: TextView = activity.findViewById(R.id.messageView)
    /**
     * onGameEnd looks the same id up again rather than using this field; both refer to the view
     * with id gameResult.
     */
    val gameResultView: GameResultView = activity.findViewById(R.id.gameResult)
    /**
     * Built by index, so topButtons[i] is always the view for topButtonIds[i].
     */
    var topButtons: Array<TextView> = Array(topButtonIds.size) { activity.findViewById(topButtonIds[it]) }
    val companion: GameCompanion = activity.findViewById(R.id.companion)
    /*
     * Game state cache.
     * */
    val gameState: PuzzleState = activity.state

    /**
     * Both are assigned in init from the application object, before any listener can run.
     */
    val settings: SettingsStore
    val pointsTracker: SoundEffects

    /**
     * These four are assigned in init and registered with the companion at the end of init;
     * longClickListener is also called directly by the click listener.
     */
    val cellClickListener: BoardGame.OnCellClickListener
    val maskChangeListener: MaskSelector.MaskChangeListener
    val longClickListener: View.OnLongClickListener
    val layerClickListener: ColourGauge.ItemClickListener

    /**
     * End-of-game animation thread. While it is set, the give-up button does nothing; hideBoard
     * and startNewGame interrupt it and clear it.
     */
    var gameThread: Thread? = null
    /**
     * Holds the review request thread started by onGameEnd; the worker in startNewGame joins it
     * before loading, so loading waits until it has finished.
     */
    var restoreThread: Thread? = null
    /**
     * Tracks whether hideBoard ran last, so repeated hide or show calls don't toggle buttons or
     * the timer twice.
     */
    @JvmField
    var boardHidden = false

    // Location at the last consistency check; in auto mode an unchanged location costs no points.
    var lastSelectedCell: Int? = null

    init {

        // The application object must be a VersatileSudoku; otherwise this cast throws and the
        // screen can't be built.
        val sudokuApp = activity.application as VersatileSudoku
        settings = sudokuApp.settings
        pointsTracker = sudokuApp.soundEffector

        // applyTheme casts this background to GradientDrawable to set its stroke and fill, so this
        // line must come before the applyTheme call below.
        messageView.background = GradientDrawable()

        // The top bar's timer reads its time from gameState.
        topBar.stopWatch = gameState
        applyTheme()

        /*
         * Create event listeners.
         * */

        cellClickListener = object : BoardGame.OnCellClickListener {

            override fun onCellClick(location: Int?) {
                // A null location clears the selection on the state, the board and the mask
                // selector, and nothing else happens.
                if (location == null) {
                    gameState.selLocation = null
                    boardView.setSelectedLocation(null)
                    companion.updateMaskSelector()
                    return
                }

                var select = false
                var insert = false

                // A layer value of 0 marks a cell that can't be selected (moveSelection skips the
                // same cells), so tapping it drops the selection; otherwise selectCell decides,
                // and when it accepts, placeDigit reports whether the board is now complete.
                if (gameState.layerValues[location].toInt() == 0) {
                    gameState.selLocation = null
                } else if (gameState.selectCell(location)) {
                    insert = placeDigit(location)
                    select = true
                }
                // A completed board ends the game as a win, and the selection redraw below is
                // skipped because onGameEnd clears it anyway.
                if (insert) {
                    onGameEnd(true)
                } else {
                    boardView.setSelectedLocation(gameState.selLocation)
                    companion.run {
                        updateMaskSelector()
                        // Arrows are enabled only when selectCell accepted the tapped cell.
                        if (select) {
                            enableArrows()
                        }
                    }
                }
            }
        }

        maskChangeListener = object : MaskSelector.MaskChangeListener {
            override fun onMaskChange(newMask: Short) {
                // The mask selector is only used with a selected cell; with no selection this line
                // throws.
                val location = gameState.selLocation!!

                // The old mask is read before the write, so the candidate counts before and after
                // can be compared below.
                val selMask = gameState.maskValues[location]
                gameState.setValueAtSelection(newMask)

                // State 3 always stays correct; state 2 is correct only if the placement is valid.
                // For example, a cell in state 2 whose new value fails isValidPlacement is drawn
                // as incorrect.
                val bResult = boardView.getCellState(location)
                val correct = bResult == 3
                        || bResult == 2 && gameState.isValidPlacement(location)
                boardView.setCell(location, gameState.layerValues[location],
                        gameState.maskValues[location], correct)

                // A mask with exactly one bit set is a single placed digit; more bits are
                // candidates.
                val newCount = MiscUtils.bitCount(newMask)
                val soloPlacement = newCount == 1
                // The win check runs before any highlighting or sound, so a winning edit goes
                // straight to onGameEnd.
                if (soloPlacement && gameState.isFilledCorrectly()) {
                    onGameEnd(true)
                    return
                }

                // When the old mask held a single digit, clears the backgrounds of every cell in
                // cellOrder whose mask equals that old mask and whose layer value is 0.
                val oldCount = MiscUtils.bitCount(selMask)
                if (oldCount == 1) {
                    val selection = gameState.style.cellOrder
                    val indices = selection.filter { index ->
                        gameState.maskValues[index] == selMask && gameState.layerValues[index].toInt() == 0
                    }
                    boardView.clearBackgrounds(indices.toIntArray())
                }

                // In manual consistency mode a single placement clears all state 2 highlights;
                // otherwise, if this cell still shows state 2, eliminations are recomputed for it
                // and its background is cleared when it is no longer among them.
                if (!gameState.autoConsistency) {
                    if (soloPlacement) {
                        boardView.setErrorHighlight(2, null)
                    } else if (boardView.getCellState(location) == 2) {

                        val coordinator = gameState.style.coordinator
                        val locations = coordinator.findEliminations(gameState.maskValues,
                                gameState.layerValues,
                                location)

                        if (locations.contains(location) == false) {
                            boardView.clearBackgrounds(intArrayOf(location))
                        }
                    }
                }

                // For example, going from 3 candidates to 2 plays DigitOut, keeping or adding
                // candidates plays DigitIn, and a single digit always plays DigitSolo.
                val tone = if (soloPlacement) Tone.DigitSolo
                else if (newCount >= oldCount) Tone.DigitIn else Tone.DigitOut
                pointsTracker.playTone(tone)

                // Auto grids re-run only when a single digit was set or removed; auto consistency
                // re-runs on every edit.
                refreshActionButtons(soloPlacement || oldCount == 1)

                companion.enableArrows()
            }
        }

        val onClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // A selected button is in auto mode, so a plain click is handled like a long
                // press, which switches that mode off.
                if (v.isSelected) {
                    longClickListener.onLongClick(v)
                } else {
                    // Result and message ids are filled in by each branch, and one shared sound
                    // and message call follows the when block.
                    var result = 0
                    val tone = Tone.PointsDeducted
                    var msgId = R.string.msgAllAccurate
                    var pluralsId = R.plurals.msgInaccuracy

                    when (v.id) {
                        R.id.grids_button -> {
                            // markGrids returns a negative count when the player can't pay and 0
                            // when nothing changed; both end here without a message.
                            result = markGrids()
                            if (result <= 0) {
                                return
                            }
                            msgId = R.string.msgNoEvalMasks
                            pluralsId = R.plurals.msgEvalMasks
                        }
                        // Only a failed charge (-1) returns early; a count of 0 still shows the
                        // "all consistent" text.
                        R.id.consistency_button -> {
                            result = countInconsistencies()
                            if (result < 0) {
                                return
                            }
                            msgId = R.string.msgAllConsistent
                            pluralsId = R.plurals.msgInconsistency
                        }
                        R.id.accuracy_button -> {
                            // The accuracy check charges amounts[0]; when addPoints refuses, the
                            // cost is shown and nothing is highlighted.
                            val points = SettingsStore.PointsEvent.Accuracy.amounts[0]
                            if (settings.addPoints(points)) {
                                val bState = gameState
                                val library = bState.style.cellOrder
                                // Marks cells that hold a single digit, have a non-negative layer
                                // value, and whose mask differs from MiscUtils.powerOfTwo of that
                                // cell's solution digit.
                                val locations = library.filter { index ->
                                    val mask = bState.maskValues[index]
                                    MiscUtils.bitCount(mask) == 1 && bState.layerValues[index] >= 0
                                            && mask != MiscUtils.powerOfTwo(bState.solution[index])
                                }.toIntArray()
                                boardView.setErrorHighlight(3, locations)
                                pointsTracker.playTone(tone)
                                result = locations.size
                            } else {
                                showInsufficientPoints(points)
                                result = -1
                            }
                            if (result < 0) {
                                return
                            }
                            msgId = R.string.msgAllAccurate
                            pluralsId = R.plurals.msgInaccuracy
                        }
                        // The timer is paused while the dialog is open; confirming ends the game
                        // as a loss, and cancelling restarts the timer.
                        R.id.giveup_button -> {
                            if (gameThread != null) {
                                return
                            }
                            topBar.stopTimer()
                            val res = activity.resources.getStringArray(R.array.giveUpPrompt)
                            val finalMessage = res.random()
                            UiHelper.showConfirmDialog(activity, finalMessage,
                                    { onGameEnd(false) },
                                    { topBar.startTimer() })
                            return
                        }
                        else -> return
                    }
                    // A count of 0 or less shows the static message; a positive count shows the
                    // plural text with the count.
                    pointsTracker.playPoints(tone, 1.0f)
                    showMessage(this@GameScreen, msgId, pluralsId, result)
                }
            }
        }

        longClickListener = object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // The toggle is worked out from the current selected state; turning a mode on
                // first runs an evaluation, and turning it off only clears the flag.
                val selected = !v.isSelected

                when (v.id) {
                    R.id.grids_button -> {
                        if (selected) {
                            val result = markGrids()
                            // A failed charge consumes the event but leaves the button unselected;
                            // markGrids has already cleared autoGrids and the button.
                            if (result < 0) {
                                return true
                            } else if (result > 0) {
                                showMessage(this@GameScreen, R.string.msgNoEvalMasks, R.plurals.msgEvalMasks, result)
                                // Auto mode plays the deduction tone quieter: 0.25 here for grids
                                // and 0.5 below for consistency.
                                pointsTracker.playPoints(Tone.PointsDeducted, 0.25f)
                            }
                        }
                        gameState.autoGrids = selected
                    }
                    R.id.consistency_button -> {
                        /*
                         * Mark inconsistent cells.
                        */
                        if (selected) {
                            val result = countInconsistencies()
                            if (result < 0) {
                                return true
                            } else if (result > 0) {
                                showMessage(this@GameScreen, R.string.msgAllConsistent, R.plurals.msgInconsistency, result)
                                pointsTracker.playPoints(Tone.PointsDeducted, 0.5f)
                            }
                        }
                        gameState.autoConsistency = selected
                    }
                    else -> return false
                }
                // The button's look is changed only after any evaluation succeeded, so it always
                // matches the flag just stored.
                v.isSelected = selected
                return true
            }
        }

        layerClickListener = object : ColourGauge.ItemClickListener {

            override fun onItemClick(gauge: ColourGauge, position: Int) {

                // -2 drops a layer, -1 adds one; other positions are compared to the current layer count.
                when (position) {
                    -2 -> layerDown()
                    -1 -> layerUp()
                    else -> {
                        // Example: with nextLayer() at 2, position 4 gives t = 2 and adds a single
                        // layer, and position 1 gives t = -1 and drops one; t = 0 drops a layer
                        // only when nextLayer() is 1 or less.
                        val t = position - gameState.nextLayer()
                        if (t > 0) {
                            layerUp()
                        } else if (t < 0 || gameState.nextLayer() <= 1) {
                            layerDown()
                        }
                    }
                }
            }

            private fun layerUp() {
                // The refusal message hides itself after 2.5 seconds on the main looper.
                if (gameState.canAddLayer() == false) {
                    messageView.setText(R.string.cantLayerUp)
                    messageView.visibility = View.VISIBLE
                    Handler(Looper.getMainLooper()).postDelayed({ messageView.visibility = View.INVISIBLE }, 2500L)
                } else {
                    // The snapshot is pushed before the gauge is redrawn, so the gauge shows the
                    // new layer count.
                    gameState.pushSnapshot()
                    companion.updateLayerGauge()
                    pointsTracker.playTone(Tone.LayerUp)
                }
            }

            private fun layerDown() {
                // Does nothing unless there are pending changes or more than one layer. Pending
                // changes need confirmation, with the timer paused during the dialog; the
                // qualified call reaches GameScreen.layerDown, not this private method.
                if (gameState.hasPendingChanges() || gameState.nextLayer() > 1) {
                    if (gameState.hasPendingChanges()) {
                        topBar.stopTimer()
                        UiHelper.showConfirmDialog(activity, activity.getText(R.string.requestLayerDown),
                                {
                                    this@GameScreen.layerDown()
                                    topBar.startTimer()
                                },
                                { topBar.startTimer() })
                    } else {
                        this@GameScreen.layerDown()
                    }
                }
            }
        }

        // All four listeners are assigned by now, so they are registered together last.
        companion.setOnMaskChangeListener(maskChangeListener)
        companion.setOnPushButtonClickListener(onClickListener)
        companion.setOnLongClickButtonsListener(longClickListener)
        companion.setOnLayerClickListener(layerClickListener)
    }

    /**
     * Restyles every themed view from the current settings and can be called again after a theme
     * change; it relies on messageView having the GradientDrawable set in init.
     */
    fun applyTheme() {
        val theme = settings.getTheme()
        val resources = activity.resources

        val accentDark = theme.getAccentDark(resources)
        val accentLight = theme.getAccentLight(resources)
        val selected = theme.getChecked(resources)

        (messageView.background as GradientDrawable).run {
            setStroke(resources.getDimensionPixelSize(R.dimen.msgBkgrStrokeWidth), accentDark)
            // The message fill is the light accent with brightness scaled by 0.8, framed by a dark
            // accent stroke.
            setColor(UiHelper.applyAlphaAndBrightness(accentLight, coeffB = 0.8f))
        }
        messageView.setTextColor(accentDark)
        (messageView.parent as View).setBackgroundColor(accentLight)

        val content = activity.findViewById<View>(R.id.contentView)
        content.findViewById<TextView>(R.id.style_diff_view).setTextColor(accentDark)
        activity.findViewById<GradientFrameLayout>(R.id.boardParent).setColours(accentDark, accentLight)
        // The logo is optional; when the bitmap can't be loaded, the image view keeps whatever it
        // had.
        val logo = AssetLoader.sharedInstance.loadBitmap(activity, "pc_game")
        if (logo != null) {
            val image = BitmapDrawable(resources, logo)
            // LightingColorFilter multiplies each channel by accentDark and adds nothing, tinting
            // the logo toward the dark accent.
            image.colorFilter = LightingColorFilter(accentDark, 0)
            content.findViewById<ImageView>(R.id.devLogo).setImageDrawable(image)
        }

        topBar.setColours(accentDark, accentLight)
        activity.window?.let { UiHelper.setStatusBarColor(it, accentDark) }

        boardView.showHighlights(theme, settings.hiliteAdjacent)
        // One state drawable is built; each button gets its own copy from its constant state, so
        // views don't share one drawable instance. If there is no constant state, the buttons lose
        // their background.
        val pushBkgr = UiHelper.createStateDrawable(activity, accentLight, selected)
        val pushBackgroundState = pushBkgr.constantState
        for (t in topButtons) {
            t.setTextColor(accentDark)
            t.background = pushBackgroundState?.newDrawable()
        }

        companion.run {
            setBackgroundColor(accentDark)
            getChildAt(0).setBackgroundColor(UiHelper.applyAlphaAndBrightness(accentLight, coeffB = 0.85f))

            // The mask selector and gauge are kept out of the recursive styling and coloured by
            // their own methods just after.
            val widgets = arrayOf(maskSelector, gauge)
            val exclude = widgets.toSet()
            UiHelper.run { companion.applyStyleRecursively(accentDark, pushBkgr, exclude) }
            gauge.applyColour(accentDark, accentLight)
            maskSelector.applyColours(accentDark, accentLight)
        }

        gameResultView.run {
            setBackgroundColor(accentDark)
            getChildAt(0).setBackgroundColor(UiHelper.applyAlphaAndBrightness(accentLight, coeffB = 0.85f))
            againButton.setTextColor(accentDark)
            againButton.background = pushBackgroundState?.newDrawable()
            difficultyView.setTextColor(accentDark)
            UiHelper.run { summaryView.applyStyleRecursively(accentDark, null, null) }
        }

        /*
         * Show the timer if enabled, unless the puzzle is over.
         * */
        if (gameState.solved == false) {
            // A solved puzzle keeps the timer visibility that onGameEnd set.
            topBar.setTimeViewVisibility(if (settings.timeVisible) View.VISIBLE else View.INVISIBLE)
        }

        // Applies the stored volume to the sound player on every theme pass.
        pointsTracker.volume = settings.getSoundVolume()
    }

    /**
     * Returns -1 when the charge can't be paid, which also turns auto consistency off; otherwise
     * returns the number of cells highlighted as inconsistent.
     */
    fun countInconsistencies(): Int {
        val autoMode = gameState.autoConsistency
        val location = gameState.selLocation

        /*
         * Don't subtract points if this is Auto Mode and location is unchanged.
         * */
        val points: Int
        // Example: in auto mode with the selection on cell 12 at both checks, nothing is charged;
        // once the selection moves, amounts[1] is charged, and manual mode always uses amounts[0].
        if (autoMode && location == lastSelectedCell) {
            points = 0
        } else {
            points = SettingsStore.PointsEvent.Consistency.amounts[if (autoMode) 1 else 0]
        }

        // Recorded before the charge, so a failed charge still counts as the last check for this
        // location.
        lastSelectedCell = location
        // A cost of 0 or more skips addPoints, so free checks never fail.
        if (points < 0 && settings.addPoints(points) == false) {
            gameState.autoConsistency = false
            showInsufficientPoints(points)
            return -1
        }

        // A fresh BoardLayout is built on the current style, and a null location asks for
        // eliminations across the whole board.
        val eliminations = BoardLayout(gameState.style).findEliminations(gameState.maskValues, gameState.layerValues, null)
        val locations = eliminations.toIntArray()
        boardView.setErrorHighlight(2, locations)
        // Auto checks run silently; only a paid manual check plays the deduction tone.
        if (autoMode == false && points < 0) {
            pointsTracker.playTone(Tone.PointsDeducted)
        }
        return locations.size
    }

    /**
     * Undoes to the previous snapshot and reloads the whole board from it; auto grids then re-run
     * on the restored state, which may charge points.
     */
    fun layerDown() {
        gameState.undo()
        boardView.loadPuzzle(gameState.maskValues, gameState.layerValues)
        boardView.setSelectedLocation(gameState.selLocation)
        companion.run {
            updateMaskSelector()
            updateLayerGauge()
        }
        // markGrids returns a count, but that result isn't used here.
        if (gameState.autoGrids) {
            markGrids()
        }
        pointsTracker.playTone(Tone.LayerDown)
    }

    /**
     * The timer restarts only if the board was really hidden and the puzzle isn't solved yet.
     */
    fun showBoard() {
        if (boardHidden) {
            for (t in topButtons) {
                t.visibility = View.VISIBLE
            }
            if (gameState.solved == false) {
                topBar.startTimer()
            }
        }
        boardHidden = false
    }

    /**
     * Interrupting gameThread ends BoardAnimator's loop through its InterruptedException handler;
     * the thread reference is dropped either way.
     */
    fun hideBoard() {
        gameThread?.interrupt()
        gameThread = null
        if (boardHidden == false) {
            for (t in topButtons) {
                t.visibility = View.INVISIBLE
            }
            topBar.stopTimer()
        }
        boardHidden = true
    }

    /**
     * Shows the starting message, hides the content and does the loading work on a new thread; all
     * view changes after loading are posted back with runOnUiThread.
     */
    fun startNewGame() {
        messageView.setText(R.string.starting_puzzle)
        messageView.visibility = View.VISIBLE
        gameThread?.interrupt()
        gameThread = null

        val content = activity.findViewById<View>(R.id.contentView)
        val style = content.findViewById<TextView>(R.id.style_diff_view)

        topBar.setTimeViewVisibility(View.INVISIBLE)
        content.visibility = View.INVISIBLE

        Thread {

            // Blocks only the worker, not the UI thread, until the review request thread has
            // finished.
            restoreThread?.join()
            restoreThread = null

            // Settings give the style and difficulty used when nothing can be restored.
            var puzzleStyle = settings.lineCapacity
            var difficulty = settings.lastDifficulty
            var restored = false

            // Any exception from load, including a missing save, counts as nothing to restore, and
            // the code falls through to generating a puzzle.
            try {
                gameState.load(activity)
                var messageId = R.string.restoreMessage
                val loadedStyle = gameState.style
                val loadedDifficulty = gameState.difficulty
                // Styles are compared by identity and difficulties by value; a mismatch changes
                // the toast to name the restored style and difficulty.
                if (loadedStyle !== puzzleStyle || loadedDifficulty != difficulty) {
                    puzzleStyle = loadedStyle
                    messageId = R.string.restoreStyleDifficultyMessage
                    difficulty = loadedDifficulty
                }
                activity.runOnUiThread {
                    // Difficulty is stored from 0 and shown from 1, so stored 0 appears as 1.
                    val message = activity.resources.getString(messageId, loadedStyle.label, loadedDifficulty + 1)
                    UiHelper.showToastMessage(activity, message)
                }
                restored = true
            } catch (ex: Exception) {
            }

            if (restored == false) {
                activity.runOnUiThread { messageView.text = activity.getText(R.string.generating_puzzle) }
                // Generation runs on the worker thread; only the text change above is posted to
                // the UI.
                val permutationCache = PuzzleGenerator(puzzleStyle).generate(difficulty)
                gameState.startWithGrids = settings.startWithGrids
                gameState.startPuzzle(puzzleStyle, difficulty, permutationCache)
            }

            activity.runOnUiThread {
                // Reset so the first auto consistency check in this game is always charged.
                lastSelectedCell = null
                messageView.visibility = View.INVISIBLE
                style.text = activity.resources.getString(R.string.title_style_diff,
                        gameState.style.label, gameState.difficulty + 1)
                style.visibility = View.VISIBLE

                companion.run {
                    val selectedStyle = puzzleStyle
                    gridsButton.isSelected = gameState.autoGrids
                    consistencyButton.isSelected = gameState.autoConsistency
                    gauge.selectedIndex = gameState.nextLayer()
                    updateLayerGauge()
                    maskSelector.setPuzzleStyle(selectedStyle)
                }
                companion.visibility = View.VISIBLE

                gameResultView.visibility = View.INVISIBLE
                boardView.setPuzzleStyle(puzzleStyle)
                boardView.loadPuzzle(gameState.maskValues, gameState.layerValues)
                // Cell taps are accepted only from here on; onGameEnd removes the listener again.
                boardView.setOnCellClickListener(cellClickListener)
                content.visibility = View.VISIBLE

                topBar.run {
                    setTimeViewVisibility(if (settings.timeVisible) View.VISIBLE else View.INVISIBLE)
                    startTimer()
                }
            }
        }.start()
    }

    /**
     * Plays the tone and redraws the cell, then returns true only when the board is filled
     * correctly, which callers treat as a win; auto evaluations run only while the game goes on.
     */
    fun placeDigit(location: Int): Boolean {
        pointsTracker.playTone(Tone.DigitSolo)
        // The cell is drawn as correct only when the board reports state 2 and the placement is
        // valid.
        val correct = boardView.getCellState(location) == 2
                && gameState.isValidPlacement(location)
        boardView.setCell(location, gameState.layerValues[location],
                gameState.maskValues[location], correct)

        val complete = gameState.isFilledCorrectly()
        if (complete == false) {
            refreshActionButtons(true)
        }
        return complete
    }

    // Moves the selection by the given steps, wrapping around and skipping cells that can't be selected.
    fun moveSelection(dx: Int = 0, dy: Int = 0) {
        if (gameState.solved) {
            return
        }
        // No selection or a solved game means there is nothing to move.
        val selected = gameState.selLocation ?: return
        val size = gameState.style.side
        // Example with side 9: cell 8 is row 0, column 8, and dx = 1 gives (8 + 1 + 9) % 9 = 0, so
        // location 0. Adding size first keeps a step of -1 at column 0 at 8 rather than negative.
        var (row, column) = MiscUtils.divideWithRemainder(selected, size)
        var steps = size
        var location: Int
        do {
            // Steps starts at side, so at most side cells are tried; if all of them have layer
            // value 0, the method returns and the selection stays where it was.
            if (--steps < 0) {
                return
            }
            row = (row + dy + size) % size
            column = (column + dx + size) % size
            location = row * size + column
        } while (gameState.layerValues[location].toInt() == 0)
        // If selectCell accepts the new cell and that completes the board, the game ends and the
        // selection isn't redrawn.
        if (gameState.selectCell(location) && placeDigit(location)) {
            onGameEnd(true)
            return
        }
        boardView.setSelectedLocation(location)
        companion.updateMaskSelector()
        companion.enableArrows()
    }

    /**
     * Returns the count from propagateConstraints: negative when the player can't pay (auto grids
     * is then switched off), 0 when nothing changed, or how many changes were made.
     */
    fun markGrids(): Int {

        val autoMode = gameState.autoGrids
        // Auto mode uses amounts[1] and a manual press amounts[0].
        val points = SettingsStore.PointsEvent.Grids.amounts[if (autoMode) 1 else 0]

        // propagateConstraints is told whether the player can afford the cost. A negative count means they
        // could not.
        val count = gameState.propagateConstraints(settings.points + points >= 0)
        if (count < 0) {
            showInsufficientPoints(points)
            gameState.autoGrids = false
            companion.gridsButton.isSelected = false
        } else if (count > 0) {
            // Points are charged only when the pass changed something, so a pass with no result is
            // free.
            settings.addPoints(points)
            boardView.loadPuzzle(gameState.maskValues, gameState.layerValues)
            boardView.setErrorHighlight(2, null)
            companion.enableArrows()
            companion.updateMaskSelector()
        }
        return count
    }

    /*
     * Re-runs the automatic evaluations and unselects the buttons whose evaluation failed.
     */
    fun refreshActionButtons(digitPlaced: Boolean) {
        // Grid marking re-runs only after a digit was placed or removed; the buttons are re-synced
        // only when an auto mode had to be dropped.
        var refresh = false
        if (gameState.autoGrids && digitPlaced) {
            if (markGrids() < 0) {
                gameState.autoGrids = false
                refresh = true
            }
        }
        if (gameState.autoConsistency) {
            if (countInconsistencies() < 0) {
                gameState.autoConsistency = false
                refresh = true
            }
        }
        if (refresh) {
            companion.run {
                gridsButton.isSelected = gameState.autoGrids
                consistencyButton.isSelected = gameState.autoConsistency
            }
        }
    }

    /**
     * complete is true for a win and false for a give-up. Either way the saved game file is
     * deleted, taps are detached, statistics are updated and saved, and an end thread is started.
     */
    fun onGameEnd(complete: Boolean) {

        val now = System.currentTimeMillis()
        activity.deleteFile("Game.dat")

        gameState.selLocation = null
        boardView.setSelectedLocation(null)
        companion.updateMaskSelector()
        boardView.cellGrid.clearBackgrounds()
        boardView.setOnCellClickListener(null)

        /*
         * Stop the time and hide refreshable elements.
         * */
        companion.visibility = View.INVISIBLE
        topBar.run {
            stopTimer()
            setTimeViewVisibility(View.VISIBLE)
        }
        gameState.solved = true

        UiHelper.clearScreenFlags(activity.window)

        val style = gameState.style
        val difficulty = gameState.difficulty

        val statistics = (activity.application as VersatileSudoku).summary
        // Elapsed milliseconds rounded to whole seconds: 1499 ms gives 1 and 1500 ms gives 2.
        val averageDuration = (gameState.getElapsedTime() + 500L) / 1000L
        // Key with difficulty in the bits above 8 and the side below: difficulty 2 and side 9 give
        // 512 or 9 = 521, which holds while the side is under 256.
        val hashCode = (difficulty shl 8) or style.side

        var summary = statistics.summaries.get(hashCode)
        if (summary == null) {
            summary = SummaryStore.Summary()
            statistics.summaries.put(hashCode, summary)
        }
        var shortest = false
        summary!!.let {
            val games = it.games
            //Average duration.
            val duration = it.averageDuration * games
            // Running mean over all games, won or lost: an average of 100 over 3 games plus a new
            // 60 gives (300 + 60) / 4 = 90, with integer division rounding down.
            it.averageDuration = (duration + averageDuration) / (games + 1)
            //Solved timestamp.
            if (complete) {
                it.run {
                    solved += 1
                    lastSolvedDate = now
                }
                val least = it.leastDuration
                if (averageDuration < least) {
                    // Long.MAX_VALUE is the never-solved marker, so a first solve sets the best
                    // time but isn't reported as a personal best.
                    shortest = (least < Long.MAX_VALUE)
                    it.run {
                        leastDuration = averageDuration
                        leastDate = now
                    }
                }
            }
            it.games = games + 1
        }

        // Only a win counts toward the rating prompt, because of the short-circuit. lastGameMillis
        // is increased on each win and must reach 5, and either lastAverageValue is 0 or
        // RETENTION_MILLIS has passed since lastDate.
        val promptRating = (complete
                && statistics.let {
            ++it.lastGameMillis >= 5L
                    && (it.lastAverageValue == 0 || now - it.lastDate > SummaryStore.RETENTION_MILLIS)
        })

        // Statistics are saved before points are awarded or the animation starts.
        statistics.save()

        // nextInt(3) gives 0, 1 or 2, so an eligible review is requested two times in three.
        val requestReview = promptRating && Random.nextInt(3) > 0

        val result: GameResultView.Outcome
        val task: Thread

        if (complete) {
            // Win points are indexed by difficulty; an exception while awarding them is shown as a
            // toast when it carries a message.
            val points = SettingsStore.PointsEvent.Win.amounts[difficulty]
            try {
                settings.addPoints(points)
                topBar.updatePoints()
                val message = activity.getString(R.string.pointsAdded, points)
                UiHelper.showToast(activity, message)
            } catch (ex: Exception) {
                val localizedMessage = ex.localizedMessage
                if (localizedMessage != null) {
                    UiHelper.showToastMessage(activity, localizedMessage, 1, false)
                }
            }

            result = if (shortest) GameResultView.Outcome.PERSONAL_BEST else GameResultView.Outcome.SOLVED
            task = BoardColorAnimator(activity)
        } else {
            result = GameResultView.Outcome.LOST
            task = BoardAnimator(this@GameScreen)
        }

        // Stored before it starts, so the give-up button stays blocked and hideBoard can interrupt
        // it.
        gameThread = task
        pointsTracker.playPoints(result.result, 1.0f)

        val gameResult = activity.findViewById<GameResultView>(R.id.gameResult)
        val baseColor = UiHelper.getColorCompat(gameResult.resources, result.colour)
        val hsv = floatArrayOf(0f, 0f, 0f)
        Color.colorToHSV(baseColor, hsv)
        // Halving the HSV value gives a darker shade of the result colour for the title's shadow.
        hsv[2] *= 0.5f
        val darkColour = Color.HSVToColor(hsv)
        gameResult.solvedView.setTextColor(baseColor)
        gameResult.solvedView.setShadowLayer(2.0f, 2.0f, 2.0f, darkColour)
        gameResult.solvedView.setText(result.title)

        gameResult.difficultyView.text = gameResult.resources.getString(
                R.string.updateStyleDiff, style.label, difficulty + 1)

        val summaryView = gameResult.summaryView
        val summaryRes = summaryView.context.resources
        // Reads the summary through the result view's statistics, which the code above has just
        // updated and saved.
        val stats = summaryView.statistics.getSummary(style, difficulty)
        val played = stats?.games ?: 0
        val details = summaryView.durationView
        if (played <= 0) {
            summaryView.gamesView.setText(R.string.no_games)
            details.visibility = View.GONE
        } else {
            val solved = stats!!.solved
            // Percent rounded to nearest: 2 solved of 3 played gives (200 + 1) / 3 = 67.
            val percent = (solved * 100 + (played shr 1)) / played
            val solvedText = summaryRes.getString(R.string.sumSolved) + " " +
                    summaryRes.getString(R.string.solved_format, solved, percent)
            // The first letter of the solved text is lowercased so it reads as a continuation
            // after the comma.
            summaryView.gamesView.text = summaryRes.getString(R.string.played_format, played) + ", " +
                    solvedText.substring(0, 1).lowercase(Locale.ROOT) + solvedText.substring(1)
            (details.getChildAt(0) as TextView).text = summaryRes.getString(R.string.duration_average) + " " +
                    UiHelper.formatDuration(stats.averageDuration)
            var shortestText = summaryRes.getString(R.string.duration_shortest) + " " +
                    UiHelper.formatDuration(stats.leastDuration)
            val leastDate = stats.leastDate
            // Long.MAX_VALUE marks that no game of this size and difficulty was solved yet, so the
            // best time and its date are left out.
            if (leastDate < Long.MAX_VALUE) {
                shortestText = shortestText + " " + summaryRes.getString(R.string.at) + " " +
                        UiHelper.formatDate(summaryRes, leastDate, false)
            } else {
                shortestText = ""
            }
            (details.getChildAt(1) as TextView).text = shortestText
            details.visibility = View.VISIBLE
        }

        companion.visibility = View.INVISIBLE
        gameResult.visibility = View.VISIBLE
        // The end thread starts only after the result view is filled in and shown.
        gameThread!!.start()

        // Stored in restoreThread so the next startNewGame waits for it to finish.
        if (requestReview) {
            restoreThread = ReviewRequestThread(activity, statistics)
            restoreThread!!.start()
        }
    }

    /**
     * Works on the screen it is given, not on this. A count of 0 or less shows the static string;
     * otherwise the count is both the plural quantity and the format argument.
     */
    fun showMessage(screen: GameScreen, staticId: Int, pluralId: Int, count: Int) {

        val resources = screen.activity.resources
        val message = if (count <= 0) resources.getString(staticId)
        else resources.getQuantityString(pluralId, count, count)

        screen.messageView.run {
            setText(message)
            visibility = View.VISIBLE
        }
        // Each call posts its own hide after 2.5 seconds, so an earlier hide can cut a newer
        // message short.
        Handler(Looper.getMainLooper()).postDelayed({ screen.messageView.visibility = View.INVISIBLE }, 2500L)
    }

    /**
     * Costs are negative, so the message shows the positive amount: a cost of -5 is shown as 5.
     */
    fun showInsufficientPoints(points: Int) {
        val message = activity.getString(R.string.insufficientPoints, -points)
        UiHelper.showToastMessage(activity, message, Toast.LENGTH_LONG)
        pointsTracker.playTone(Tone.Error)
    }

    /**
     * Give-up animation: it fills in the solution and then fades the solution layer in on the UI
     * thread.
     */
    class BoardAnimator(screen: GameScreen) : Thread() {

        val activity: GameActivity = screen.activity
        val gameState = screen.gameState
        val boardView = screen.boardView

        override fun run() {

            // The solution is applied on this thread; the layer is then set fully transparent
            // before the first reload.
            gameState.applySolution()
            activity.runOnUiThread {
                boardView.cellGrid.layerAlpha[IntentTokenHelper.solutionIndex] = 0.0f
                boardView.loadPuzzle(gameState.maskValues, gameState.layerValues)
            }

            // 125 frames about 16 ms apart give a fade of roughly two seconds.
            val frames = 125
            val divisor = frames.toFloat()
            var time = 1

            try {
                while (true) {
                    // An interrupt during the sleep throws and ends the animation early through
                    // the catch below.
                    sleep(16L)
                    val frame = time
                    activity.runOnUiThread {
                        // The frame number is copied into frame because the lambda runs later on the
                        // UI thread, and time may already have moved on by then. Fractions run
                        // from 1/125 up to exactly 1.0.
                        boardView.cellGrid.layerAlpha[IntentTokenHelper.solutionIndex] = frame / divisor
                        boardView.loadPuzzle(gameState.maskValues, gameState.layerValues)
                    }
                    // The loop stops after the frame that sets the alpha to exactly 1.0.
                    if (frame == frames) {
                        break
                    }
                    time++
                }
            } catch (ignored: InterruptedException) {
            }
        }
    }

}
