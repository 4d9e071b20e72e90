/*
 * Runs a puzzle game screen. It builds the GameScreen in onCreate, starts a new game each time the
 * window attaches, and hides or shows the board as the activity pauses and resumes. Hardware keys
 * become selection moves or digit picks on the mask selector. Clicks on the menu buttons and the
 * points view open the points or settings activities. A receiver registered on the application
 * context in onCreate, and unregistered in onDestroy, reapplies the theme or refreshes the points
 * when a settings or points broadcast passes its token check. Back waits for any pending restore
 * thread before it decides whether to prompt, save or leave.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.calnozo.sudoku.ui.topBar.TopBarWithTime
import sudoku.game.IntentTokenHelper
import app.game.GameScreen
import app.game.PuzzleState
import app.game.ReleaseTask
import app.game.SaveTask
import app.ui.UiHelper
import kotlin.ranges.IntRange

class GameActivity : Activity()
{
    /**
     * Assigned in onCreate and read by the key, click, back, lifecycle and broadcast handlers.
     */
    lateinit var gameScreen: GameScreen
    @JvmField
    val state = PuzzleState()
    /**
     * Shift state captured on each key-down and read when the following key-up is handled.
     */
    private var shiftPressed = false

    /**
     * Only key-up events act here; a key-down just records shift and then goes to the default
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean
    {
        if (event == null)
            return super.dispatchKeyEvent(event)

        when (event.action)
        {
            KeyEvent.ACTION_DOWN ->
            {
                shiftPressed = event.isShiftPressed
            }

            KeyEvent.ACTION_UP ->
            {
                var handled = true
                var keyCode = event.keyCode

                when (keyCode)
                {
                    KeyEvent.KEYCODE_DPAD_LEFT -> gameScreen.moveSelection(-1)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> gameScreen.moveSelection(1)
                    KeyEvent.KEYCODE_DPAD_UP -> gameScreen.moveSelection(dy = -1)
                    KeyEvent.KEYCODE_DPAD_DOWN -> gameScreen.moveSelection(dy = 1)
                    else ->
                    {
                        // Space maps to 0, digit keys map to their digit value
                        if (keyCode == KeyEvent.KEYCODE_SPACE)
                            keyCode = 0
                        else
                            keyCode -= KeyEvent.KEYCODE_0

                        // The second selectItem argument is true unless shift was down at the last
                        // key-down.
                        val useCentreMask = shiftPressed
                        val style = gameScreen.gameState.style
                        // With a side of 9 the accepted range is 0 to 9 inclusive. The 5 key
                        // (keycode 12, minus KEYCODE_0 which is 7) gives 5, while the A key (29)
                        // gives 22, is not handled and falls to the default dispatch.
                        val allowedDigits = IntRange(0, style.side)
                        if (allowedDigits.contains(keyCode))
                        {
                            val companion = gameScreen.companion
                            // A digit in range counts as handled even when the selector is hidden
                            // and nothing is selected.
                            if (companion.maskSelector.visibility == View.VISIBLE)
                                companion.maskSelector.selectItem(keyCode, !useCentreMask)
                        }
                        else
                            handled = false
                    }
                }

                // Unhandled key-ups and all other actions fall through to the default dispatch.
                if (handled)
                    return true
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Ids other than the three listed leave clazz null, so such clicks start nothing.
     */
    private val clickListener = object : View.OnClickListener
    {
        override fun onClick(button: View)
        {
            var clazz: Class<out Activity>? = null

            when (button.id)
            {
                R.id.more_points_button, R.id.pointsView ->
                {
                    clazz = PointsActivity::class.java
                }

                R.id.settings_button ->
                {
                    clazz = SettingsActivity::class.java
                }
            }

            if (clazz != null)
            {
                val intent = Intent(this@GameActivity, clazz)
                startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_game)

        // The control buttons and the top bar's points view share this one listener.
        val buttons = UiHelper.createCtrlButtons(this, StartActivity.menuButtons, null)
        for (button in buttons)
            button.setOnClickListener(clickListener)

        val topBar: TopBarWithTime = findViewById(R.id.topBar)
        topBar.setOnPointViewClickListener(clickListener)

        gameScreen = GameScreen(this)
        gameScreen.applyTheme()

        // Both actions go to one receiver, which tells them apart by action in onReceive.
        val filter: IntentFilter? = IntentFilter()
        for (a in arrayOf("com.calnozo.sudoku.SettingsChanged", "com.calnozo.sudoku.PointsChanged"))
            filter?.addAction(a)

        val context: Context = applicationContext
        // API 33 and later requires an explicit export flag, and here the receiver is not
        // exported. Registration is on the application context, so onDestroy must unregister from
        // that same context.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(changeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(changeReceiver, filter)
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()

        (application as VersatileSudoku).cancelToast()
        // Runs on every window attach, after any pending toast is cancelled.
        gameScreen.startNewGame()
    }

    override fun onBackPressed()
    {
        // The join runs on a worker thread, so waiting for the restore does not block the UI
        // thread. The decision itself runs back on the UI thread.
        Thread {
            gameScreen.restoreThread?.join()
            gameScreen.restoreThread = null

            runOnUiThread {
                if (!state.solved)
                {
                    // A modified, unsolved game stops the timer and hands the choice to the save
                    // or release task. It then returns without setting a result or finishing here.
                    if (state.modified)
                    {
                        gameScreen.topBar.stopTimer()

                        val context = gameScreen.activity
                        UiHelper.showConfirmDialog(context,
                            context.getText(R.string.savePrompt),
                            SaveTask(gameScreen),
                            ReleaseTask(gameScreen)
                        )

                        return@runOnUiThread
                    }
                    else
                    {
                        // An untouched, unsolved game is saved and a message is shown before
                        // leaving; a solved game skips straight to leaving.
                        state.save(this)
                        UiHelper.showMessageById(this, R.string.postponedMessage)
                    }
                }

                setResult(RESULT_OK)
                super.onBackPressed()
            }
        }.start()
    }

    override fun onDestroy()
    {
        applicationContext.unregisterReceiver(changeReceiver)
        super.onDestroy()
    }

    override fun onPause()
    {
        super.onPause()
        // Paired with showBoard in onResume, so the board is hidden whenever the activity is not
        // in the foreground.
        gameScreen.hideBoard()
    }

    override fun onResume()
    {
        super.onResume()
        UiHelper.setImmersiveMode(window)

        gameScreen.showBoard()
    }

    private val changeReceiver: BroadcastReceiver = object : BroadcastReceiver()
    {
        override fun onReceive(context: Context?, intent: Intent?)
        {
            UiHelper.setImmersiveMode(window)

            if (intent != null)
            {
                // Missing extras read as -1, so the value1 check rejects broadcasts without them.
                val value1 = intent.getLongExtra("com.calnozo.sudoku.Value1", -1)
                val value2 = intent.getLongExtra("com.calnozo.sudoku.Value2", -1)

                // Only accept broadcasts whose second value matches the one derived from the first
                if (value1 >= 0)
                {
                    if (IntentTokenHelper.INSTANCE.mixTimestamp(value1) == value2)
                    {
                        when (intent.action)
                        {
                            "com.calnozo.sudoku.SettingsChanged" ->
                                gameScreen.applyTheme()
                            "com.calnozo.sudoku.PointsChanged" ->
                                gameScreen.topBar.updatePoints()
                        }
                    }
                }
            }
        }
    }
}
