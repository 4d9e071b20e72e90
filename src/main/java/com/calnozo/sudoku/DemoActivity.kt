/*
 * Runs a solving demo. It builds or receives a puzzle off the main thread, loads it into the
 * board, then starts a DemoThread that reports back through showMethodProgress, highlightCells and
 * refreshCell. The shared PuzzleState gameStatus holds the puzzle and also serves as the top bar's
 * stopwatch, while methodCounts tallies how often each solving method has been reported.
 * Generation starts once the window is attached, and the generator field doubles as a token so
 * that stale generations are dropped. Pausing stops the timer and hands the demo thread a lock
 * object that resume notifies and clears, and a settings broadcast reapplies the colour theme.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.LightingColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.calnozo.sudoku.ui.board.BoardGame
import com.calnozo.sudoku.ui.companions.DemoCompanion
import com.calnozo.sudoku.ui.misc.GradientFrameLayout
import com.calnozo.sudoku.ui.topBar.TopBarWithTime

import app.asset.AssetLoader
import app.asset.SolutionMethods
import sudoku.game.BoardSize
import sudoku.game.SettingsStore
import app.game.DemoThread
import app.game.PuzzleGenerator
import app.game.PuzzleState
import billing.SoundEffects
import app.ui.UiHelper

class DemoActivity : Activity() {

    lateinit var topBar: TopBarWithTime
    lateinit var boardView: BoardGame
    lateinit var companion: DemoCompanion
    lateinit var messageView: TextView
    lateinit var topButtons: Array<Button>
    lateinit var settings: SettingsStore
    lateinit var soundEffector: SoundEffects
    /**
     * Current demo thread. It is also the token that a finished background generation compares
     * against, and it is null once the activity is destroyed.
     */
    var generator: DemoThread? = null
    /**
     * Set by the first onPause and cleared by onResume, so repeated calls of either do nothing
     * extra.
     */
    private var paused = false
    /**
     * Tally per solving method, indexed by method id minus one. It is summed for the pass number
     * in showMethodProgress and zeroed when a new generation starts.
     */
    @JvmField
    var methodCounts = IntArray( SolutionMethods.values().size)
    /**
     * Shared puzzle state, filled by startPuzzle, read to draw the board and used as the top bar's
     * stopwatch.
     */
    @JvmField
    val gameStatus = PuzzleState()

    private val settingsReceiver = object : BroadcastReceiver() {

        // Reapplies immersive mode on every delivered broadcast, but only the settings-changed
        // action reapplies the theme.
        override fun onReceive(context : Context?, intent: Intent?) {

            UiHelper.setImmersiveMode(window)
            if (intent?.action == "com.calnozo.sudoku.SettingsChanged") 
                applyColorTheme()
        }
    }

    private val buttonClickListener = View.OnClickListener { view ->
    
        when (view.id) {
            R.id.settings_button -> startActivity(Intent( this, SettingsActivity::class.java))
        }
    }

    /**
     * Reads the dark, light and checked colours from the current theme and pushes them into each
     * themed view. It casts the message view's background to GradientDrawable and the board's
     * parent to GradientFrameLayout, so onCreate must install the GradientDrawable before the
     * first call.
     */
    fun applyColorTheme() {

        with ( settings.theme) {

            val darkColour = getAccentDark( resources)
            val lightColour = getAccentLight( resources)
            val selectedColour = getChecked( resources)

            with ( messageView) {

                with ( background as GradientDrawable) {

                    setStroke( resources.getDimensionPixelSize( R.dimen.msgBkgrStrokeWidth), 
                        darkColour)
                    // The message fill is the light accent passed through applyAlphaAndBrightness
                    // with a brightness coefficient of 0.8.
                    setColor( UiHelper.applyAlphaAndBrightness( lightColour, coeffB = 0.8f))
                }

                setTextColor( darkColour)
                (parent as View).setBackgroundColor( lightColour)
            }

            with ( findViewById<View>( R.id.contentView)) {

                findViewById<TextView>( R.id.style_diff_view).setTextColor( darkColour)

                with ( boardView.parent as GradientFrameLayout) {

                    setColours( darkColour, lightColour)
                }

                // The logo is tinted and replaced only when the bitmap loads; a null result leaves
                // the current image in place.
                AssetLoader.sharedInstance.loadBitmap(
                    context = this@DemoActivity, 
                    assetPath = "pc_game")?.also { bitmap -> 
                
                    with( BitmapDrawable( resources, bitmap)) {

                        // Multiplying each channel by the dark colour with no added term turns
                        // white pixels into exactly the dark colour and keeps black pixels black.
                        colorFilter = LightingColorFilter( darkColour, 0)
                        findViewById<ImageView>( R.id.devLogo).setImageDrawable( this)
                    }
                }
            }

            topBar.setColours( darkColour, lightColour)

            window?.also { 

                UiHelper.setStatusBarColor( it, darkColour)
            }

            boardView.showHighlights( this, false)

            // One state drawable is built, and each button gets its own instance from the shared
            // constant state, so their pressed states stay separate. A null constant state leaves
            // the backgrounds empty.
            with ( UiHelper.createStateDrawable( this@DemoActivity, lightColour, selectedColour)
                    .constantState) states@ {

                for ( button in topButtons) {

                    with ( button) {

                        setTextColor( darkColour)
                        background = this@states?.newDrawable()
                    }
                }                

                companion.setBackgroundColor( darkColour)

                companion.getChildAt(0).setBackgroundColor( 
                    UiHelper.applyAlphaAndBrightness( lightColour, coeffB = 0.85f))

                companion.findViewById<TextView>( R.id.gauge_title).setTextColor( darkColour)

                with ( UiHelper) { companion.parentView.applyStyleRecursively(
                    textColor = darkColour) }

                with ( companion.againButton) {

                    background = this@states?.newDrawable()
                    setTextColor( darkColour)
                }
            }

            // Once the puzzle is solved, the time view's visibility is left untouched.
            if ( ! gameStatus.solved) updateTimeVisibility()
        }

        soundEffector.volume = settings.soundVolume
    }

    private fun updateTimeVisibility() {

        topBar.setTimeViewVisibility( if ( settings.timeVisible) View.VISIBLE else View.INVISIBLE)
    }

    /**
     * Called for each step the demo reports; passing increment as false redraws the companion for
     * a method without counting it. The title joins the pass string, formatted with the sum of all
     * counts, to the method's label, so counts of 2, 0 and 1 give a pass number of 3.
     */
    fun showMethodProgress( method: Int, increment: Boolean = true) {

        if ( increment) {

            // method ids start at 1
            methodCounts[ method - 1]++
        }        

        with ( companion) {

            // the fourth method plays the layer-up tone instead of the demo tone
            if ( method == 4) {

                // Clearing listener and scale makes playEffect silent until a method other than 4
                // is reported.
                listener = null
                scale = null
                viewModel.playTone( SoundEffects.Tone.LayerUp)
            } else {

                listener = SoundEffects.Tone.Demo
                scale = SolutionMethods.scale( method)
            }

            titleView.text = "${ resources.getString( R.string.pass, methodCounts.reduce { total, count -> total + count })} " +
                context.getText( SolutionMethods.labelId( method))

            descriptionView.text = SolutionMethods.description( method)
        }
    }

    /**
     * With null indices the highlight falls back to the selected cell alone, or to nothing when no
     * cell is selected. Passing clearLast drops the selected-cell mark.
     */
    fun highlightCells( indices: IntArray?, clearLast: Boolean = false) {

        with ( boardView.selectionView) {

            cellIndices = indices ?: gameStatus.selLocation?.let { intArrayOf( it) }
            selectedCell = if ( clearLast) null else gameStatus.selLocation
            drawCellIndices()
        }
    }

    /**
     * Plays the tone and scale stored by the last showMethodProgress call, if that call stored
     * any.
     */
    fun playEffect() {

        companion.listener?.also { listener ->
            
            companion.viewModel.playTone( listener, companion.scale)
        }
    }

    fun refreshBoard() {

        boardView.loadPuzzle( gameStatus.maskValues, gameStatus.layerValues)
    }

    fun refreshCell( index: Int) {

        gameStatus.apply {

            boardView.setCell( 
                index, 
                layerValues[ index], 
                maskValues[ index],
                false)
        }
        // Marking a cell plays the tone of the method at work, if it has one.
        playEffect()
    }

    fun updateDifficultySelection() {

        companion.colourGauge.selectedIndex = gameStatus.difficulty        
    }

    /**
     * Resolves size and difficulty from the intent and hides the content behind the generating
     * message. It then builds the puzzle on a plain background thread and hands the result to the
     * UI thread. A negative difficulty means the puzzle arrives as two byte arrays in the intent,
     * and no generation is done.
     */
    fun startGeneration() {

        topBar.setTimeViewVisibility( View.INVISIBLE)

        with ( findViewById<View>( R.id.contentView)) {

            val valueObject = intent.getSerializableExtra( "com.calnozo.sudoku.Value1")
            // Falls back to the saved line capacity when the extra is missing or is not a
            // BoardSize.
            val lineCapacity = if ( valueObject is BoardSize) valueObject else null
                ?: settings.lineCapacity
            // Without the extra, the last used difficulty is taken.
            val difficulty = intent.getIntExtra( "com.calnozo.sudoku.Value2", settings.lastDifficulty)
            val styleDiffView = findViewById<TextView>( R.id.style_diff_view)
            val playerId: Pair<ByteArray, ByteArray>?

            styleDiffView.visibility = View.INVISIBLE

            if ( difficulty < 0) {

                playerId = Pair( 
                    intent.getSerializableExtra( "com.calnozo.sudoku.Value3") as ByteArray, 
                    intent.getSerializableExtra( "com.calnozo.sudoku.Value4") as ByteArray)
            } else playerId = null

            boardView.setPuzzleStyle( lineCapacity)

            companion.againButton.text = companion.resources.getString(
                if ( difficulty < 0) R.string.again else R.string.new_puzzle)

            visibility = View.INVISIBLE
            messageView.apply {

                text = this@DemoActivity.getText( R.string.generating_puzzle)
                visibility = View.VISIBLE
            }

            for ( i in 0..methodCounts.lastIndex) methodCounts[i] = 0
            // The new DemoThread is created before the background work and captured in thread, so
            // only the newest request can pass the identity check below.
            generator = DemoThread( this@DemoActivity, lineCapacity, gameStatus)
            val thread = generator

            // Only the generation runs here; startPuzzle and every view change happen back on the
            // UI thread.
            Thread {

                val data = playerId ?: PuzzleGenerator( lineCapacity).generate( difficulty)

                runOnUiThread {

                    // A generation replaced by a newer one (again tapped twice) or left with the screen
                    // shows nothing and starts no thread.
                    if ( generator !== thread) return@runOnUiThread
                    messageView.visibility = View.INVISIBLE
                    gameStatus.startPuzzle( lineCapacity, difficulty, data)
                    // Difficulty is shown one-based, so a stored difficulty of 0 reads as 1.
                    styleDiffView.text = if ( difficulty < 0)
                        resources.getString( R.string.title_custom)
                    else 
                        resources.getString( 
                            R.string.title_style_diff, 
                            lineCapacity.label, 
                            difficulty + 1)

                    styleDiffView.visibility = View.VISIBLE
                    companion.titleView.text = ""
                    companion.descriptionView.text = ""
                    companion.againButton.visibility = View.GONE
                    companion.colourGauge.selectedIndex = gameStatus.difficulty
                    refreshBoard()
                    visibility = View.VISIBLE
                    updateTimeVisibility()
                    topBar.startTimer()

                    // The demo thread starts only after the state and the board hold the new
                    // puzzle.
                    generator!!.start()
                }
            }.start()
        }
    }

    /**
     * Generation starts here only when no generator exists and the puzzle is not solved, so
     * reattaching does not restart it.
     */
    override fun onAttachedToWindow() {

        super.onAttachedToWindow()
        if ( generator == null && ! gameStatus.solved) startGeneration()
    }

    override fun onCreate( savedInstanceState: Bundle?) {

        super.onCreate( savedInstanceState)

        with ( application as VersatileSudoku) {

            this@DemoActivity.settings = getSettings()
            this@DemoActivity.soundEffector = getSoundEffector()
        }

        setContentView( R.layout.activity_demo)

        with ( findViewById<TopBarWithTime>( R.id.topBar)) {

            topBar = this
            // The puzzle state acts as the bar's stopwatch.
            stopWatch = gameStatus
        }

        boardView = findViewById( R.id.boardView)
        companion = findViewById( R.id.companion)
        messageView = findViewById<TextView>( R.id.messageView).apply { 
            
            // applyColorTheme relies on this background being a GradientDrawable.
            background = GradientDrawable()
        }

        topButtons = UiHelper.createCtrlButtons(
            this,
            StartActivity.menuButtons,
            null).apply { 
            
                for ( button in this) button.setOnClickListener( buttonClickListener)
            }

        topBar.setTimeViewVisibility( View.VISIBLE)
        applyColorTheme()

        with ( application as VersatileSudoku) { 
        
            // From API 33 the receiver is registered with an export flag, and it is kept
            // non-exported so that only this app's broadcasts reach it.
            if ( Build.VERSION.SDK_INT >= 33) registerReceiver( settingsReceiver, IntentFilter( "com.calnozo.sudoku.SettingsChanged"), Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver( settingsReceiver, IntentFilter( "com.calnozo.sudoku.SettingsChanged"))
        }
    }

    override fun onPause() {

        super.onPause()

        if ( ! paused) {

            for ( button in topButtons) button.visibility = View.INVISIBLE

            // A lock object is given to the demo thread only when stopTimer reports that the timer
            // was stopped.
            topBar.let { topBar ->

                if ( topBar.stopTimer()) { generator?.pauseLock = Any() }
            }

            paused = true
        }
    }

    override fun onResume() {

        super.onResume()
        (application as VersatileSudoku).cancelToast()
        UiHelper.setImmersiveMode( window)

        if ( paused) {

            for ( button in topButtons) button.visibility = View.VISIBLE

            if ( ! gameStatus.solved) {

                // If the timer restarts, any thread waiting on the handed lock is woken and the
                // lock is cleared. This happens inside a synchronized block because notify
                // requires holding that object's monitor.
                if ( topBar.startTimer()) {

                    generator?.pauseLock?.let { lock ->

                        synchronized ( lock) {

                            (generator?.pauseLock as Object?)?.notify()
                            generator?.pauseLock = null
                        }
                    }
                }
            }

            paused = false
        }
    }

    override fun onDestroy() {

        // Clearing generator here also makes any background generation still in flight discard its
        // result.
        applicationContext.unregisterReceiver( settingsReceiver)
        generator?.interrupt()
        generator = null

        super.onDestroy()
    }
}
