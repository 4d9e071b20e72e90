/*
 * Lets the user type a Sudoku puzzle into a board whose size can be cycled, then checks it and
 * opens the demo screen with it. The puzzle byte array mirrors the board's cells, with 0 meaning
 * empty. setDigit keeps the array, the board cell and the companion's digit counts in step. A cell
 * is chosen by tapping, by D-pad moves or on reset; digits come from key presses or from the
 * companion's mask selector. Checking needs enough clues and exactly one solution. A settings
 * broadcast re-applies the theme through a receiver that is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.LightingColorFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import sudoku.game.BoardSize
import sudoku.game.SettingsStore
import com.calnozo.sudoku.ui.board.BoardGame
import com.calnozo.sudoku.ui.companions.EnterPuzzleCompanion
import com.calnozo.sudoku.ui.misc.GradientFrameLayout
import com.calnozo.sudoku.ui.misc.MaskSelector
import com.calnozo.sudoku.ui.topBar.TopBarWithText
import app.asset.AssetLoader
import app.asset.Solver
import app.ui.UiHelper
import app.util.bitCount
import app.util.countNonZero
import app.util.divideWithRemainder
import app.util.trailingZeroCount

//-----------------------------------------------------------------

class EnterPuzzleActivity : Activity() {
	/**
	 * Current board size; it decides the puzzle length, the side used for moves and the accepted
	 * digit range. It is replaced by the style button.
	 */
	private lateinit var puzzleStyle: BoardSize
	/**
	 * Index into puzzle, or null when nothing is selected; digit input is ignored while it is
	 * null.
	 */
	private var selectedCell: Int? = null
	/**
	 * One byte per cell, 0 for empty; it is reallocated whenever the board size changes.
	 */
	private lateinit var puzzle: ByteArray

	private lateinit var topBar: TopBarWithText
	private lateinit var boardView: BoardGame
	private lateinit var companion: EnterPuzzleCompanion
	private lateinit var topButtons: Array<Button>

	//-----------------------------------------------------------------
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_enter_puzzle)

		val settings = (application as VersatileSudoku).settings
		val style = intent.getSerializableExtra("com.calnozo.sudoku.Value1") as BoardSize
		puzzleStyle = style

		topBar = findViewById(R.id.topBar)
		boardView = findViewById(R.id.boardView)
		companion = findViewById(R.id.companion)

		topBar.setText(R.string.hdrEnterPuzzle)

		topButtons = UiHelper.createCtrlButtons(this, StartActivity.menuButtons, null)
		for (b in topButtons) {
			b.setOnClickListener(menuClickListener)
		}

		boardView.setOnCellClickListener(cellClickListener)
		companion.setOnMaskChangeListener(maskChangeListener)
		companion.setButtonClickListener(solvedClickListener)

		// This must run after topButtons is assigned, because applyStyle colours those buttons.
		applyStyle(settings)

		puzzle = ByteArray(style.cellCount)
		for (i in puzzle.indices) {
			puzzle[i] = 0
		}
		// resetPuzzle also passes the style to the board and the mask selector and schedules the
		// first selection.
		resetPuzzle()

		val filter = IntentFilter("com.calnozo.sudoku.SettingsChanged")
		// The flagged overload exists from API 33; RECEIVER_NOT_EXPORTED accepts only broadcasts
		// from this app. Registration is on the application context, so onDestroy must unregister
		// from that same context.
		if (Build.VERSION.SDK_INT >= 33) applicationContext.registerReceiver(settingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
		else applicationContext.registerReceiver(settingsReceiver, filter)
	}

	//-----------------------------------------------------------------
	private fun applyStyle(settings: SettingsStore) {
		val theme = settings.theme
		val resources = resources
		val colourAccentDark = theme.getAccentDark(resources)
		val colourAccentLight = theme.getAccentLight(resources)
		val colourChecked = theme.getChecked(resources)

		val rootView = findViewById<View>(R.id.contentView)

		val frame = boardView.parent as GradientFrameLayout
		frame.setColours(colourAccentDark, colourAccentLight)

		val bitmap = AssetLoader.sharedInstance.loadBitmap(this, "pc_game")
		// If the bitmap cannot be loaded, the logo keeps whatever image the layout gives it.
		if (bitmap != null) {
			val button = rootView.findViewById<ImageView>(R.id.devLogo)

			val drawable = BitmapDrawable(resources, bitmap)
			// LightingColorFilter multiplies each RGB channel by the accent and adds 0, so white
			// parts of the logo take the accent colour and black parts stay black.
			drawable.setColorFilter(LightingColorFilter(colourAccentDark, 0))
			button.setImageDrawable(drawable)
		}

		topBar.setColours(colourAccentDark, colourAccentLight)

		val window = getWindow()
		if (window != null) {
			UiHelper.setStatusBarColor(window, colourAccentDark)
		}

		boardView.showHighlights(theme, settings.hiliteAdjacent)
		val stateListDrawable = UiHelper.createStateDrawable(this, colourAccentLight, colourChecked)
		// Each button gets its own drawable from the shared constant state, so pressed or checked
		// state on one button does not show on the others.
		val templateBack = stateListDrawable.getConstantState()
		for (b in topButtons) {
			b.setTextColor(colourAccentDark)
			b.setBackground(templateBack?.newDrawable())
		}

		companion.setBackgroundColor(colourAccentDark)

		// This assumes the companion's first child is its inner frame.
		val companionFrame = companion.getChildAt(0)
		companionFrame.setBackgroundColor(UiHelper.applyAlphaAndBrightness(colourAccentLight, coeffB = 0.85f))

		companion.title.setTextColor(colourAccentDark)
		companion.maskSelector.applyColours(colourAccentDark, colourAccentLight)

		val solveButton = companion.solveButton
		solveButton.setBackground(stateListDrawable.getConstantState()?.newDrawable())
		solveButton.setTextColor(colourAccentDark)
	}

	//-----------------------------------------------------------------
	public override fun dispatchKeyEvent(evt: KeyEvent?): Boolean {
		if (evt != null) {
			// Only key releases are handled; presses and other actions go to the default dispatch.
			if (evt.getAction() == KeyEvent.ACTION_UP && evt.getRepeatCount() <= 0) {
				var keyCode = evt.getKeyCode()

				if (keyCode == KeyEvent.KEYCODE_SPACE) {
					// inputDigit(0) always leaves the selected cell empty: 0 is written whether or
					// not the cell already held 0.
					inputDigit(0)
					return true
				} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
					checkSolution()
					return true
				}

				when (keyCode) {
					KeyEvent.KEYCODE_DPAD_UP -> {
						moveSelection(this,  dy = -1)
						return true
					}
					KeyEvent.KEYCODE_DPAD_DOWN -> {
						moveSelection(this, dy = 1)
						return true
					}
					KeyEvent.KEYCODE_DPAD_LEFT -> {
						moveSelection(this, dx = -1)
						return true
					}
					KeyEvent.KEYCODE_DPAD_RIGHT -> {
						moveSelection(this, dx = 1)
						return true
					}
					else -> keyCode -= KeyEvent.KEYCODE_0 // Digit keys map to their value
				}

				// After subtracting KEYCODE_0, the keys 0 to 9 become 0 to 9. Any result in
				// 0..side is taken as a digit, with 0 clearing the cell. Keys outside that range
				// fall through to the default handling.
				if (keyCode in 0..puzzleStyle.side) { // A digit
					inputDigit(keyCode)
					return true
				}
			}
		}
		return super.dispatchKeyEvent(evt)
	}

	//-----------------------------------------------------------------
	public override fun onDestroy() {
		val context = applicationContext
		context.unregisterReceiver(settingsReceiver)
		super.onDestroy()
	}

	//-----------------------------------------------------------------
	public override fun onResume() {
		super.onResume()

		val app = application as VersatileSudoku
		app.cancelToast()

		val window = getWindow()
		UiHelper.setImmersiveMode(window)
	}

	//-----------------------------------------------------------------
	private fun inputDigit(digit: Int) {
		val cell = selectedCell
		if (cell != null) {
			// Entering the digit a cell already holds clears it; for example, pressing 5 on a cell
			// holding 5 writes 0.
			setDigit(cell, if (puzzle[cell].toInt() == digit) 0 else digit)
		}
	}

	//-----------------------------------------------------------------
	// Moves the selection by (dx, dy), wrapping around the board edges
	private fun moveSelection(activity:EnterPuzzleActivity, dx:Int=0, dy:Int=0) {
		val select = activity.selectedCell

		if (select != null) {
			val style = activity.puzzleStyle
			val side = style.side
			val (row, col) = select divideWithRemainder side
			// Adding side before % keeps the value non-negative. With side 9, cell 8 is row 0, col
			// 8; moving right gives (8+1+9)%9 = 0, so the selection wraps to cell 0, and moving up
			// from row 0 gives row 8.
			activity.selectCell((row + dy + side) % side * side + (col + dx + side) % side)
		}
	}

	//-----------------------------------------------------------------
	private fun checkSolution() {
		val resources = resources
		var errorMsg: String?
		val style = puzzleStyle
		var solution: ByteArray? = null

		val minClues = style.minClues
		// Too few filled cells are rejected before the solver runs.
		if (countNonZero(puzzle) < minClues) {
			errorMsg = resources.getQuantityString(R.plurals.fewDigits, minClues, minClues)
		} else {
			val solver = Solver(style)
			// At most two solutions are requested, which is enough to tell none, unique and
			// several apart.
			val solutions = solver.solveCandidates(puzzle, 2)
			val solutionCount = solutions.size

			if (solutionCount <= 0) {
				errorMsg = resources.getString(R.string.noSolutions)
			} else if (solutionCount == 1) {
				errorMsg = null
				solution = solutions[0]
			} else {
				errorMsg = resources.getString(R.string.notUniqueSolution)
			}
		}

		if (solution == null) {
			if (errorMsg != null) {
				UiHelper.showToastMessage(this, errorMsg, 1)
			}
		} else {
			val name = resources.getString(R.string.demo).replace('\n', ' ')
			val message = resources.getString(R.string.launchPage, name)
			UiHelper.showToast(this, message)

			val intent = Intent(this, DemoActivity::class.java)

			// Send data over to next activity
			intent.putExtra("com.calnozo.sudoku.Value1", style)
			// This path sends -1 in Value2, unlike the dialog, which forwards its own Value2.
			intent.putExtra("com.calnozo.sudoku.Value2", -1)
			intent.putExtra("com.calnozo.sudoku.Value3", puzzle)
			intent.putExtra("com.calnozo.sudoku.Value4", solution)
			startActivity(intent)
			// The activity finishes after handing over the puzzle and its solution, so Back skips
			// this screen.
			finish()
		}
	}

	/*
	//============================================================
	// Inner classes
	//============================================================

	*/
	//-----------------------------------------------------------------
	inner class SettingsChangeReceiver : BroadcastReceiver() {
		/**
		 * Every delivered broadcast re-applies immersive mode; the theme is re-applied only for
		 * the settings-changed action.
		 */
		public override fun onReceive(context: Context, intent: Intent?) {
			val window = getWindow()
			UiHelper.setImmersiveMode(window)

			if (intent?.action == "com.calnozo.sudoku.SettingsChanged") {
				val settings = (application as VersatileSudoku).settings
				applyStyle(settings)
			}
		}
	}

	//-----------------------------------------------------------------
	private val settingsReceiver: SettingsChangeReceiver = SettingsChangeReceiver()

	//-----------------------------------------------------------------
	private val menuClickListener: View.OnClickListener = object : View.OnClickListener {
		override fun onClick(view: View) {
			val id = view.id

			if (id == R.id.puzzle_style_button) {
				val next = puzzleStyle.next()
				puzzleStyle = next
				// The new size has its own number of cells.
				puzzle = ByteArray(next.cellCount)
				resetPuzzle()
			} else if (id == R.id.settings_button) {
				val intent = Intent(this@EnterPuzzleActivity, SettingsActivity::class.java)
				startActivity(intent)
			}
		}
	}

	//-----------------------------------------------------------------
	private val maskChangeListener: MaskSelector.MaskChangeListener = object : MaskSelector.MaskChangeListener {
		override fun onMaskChange(mask: Short) {
			// The mask is a bit set. No bits set clears the cell, and exactly one bit set gives
			// that bit's position (its trailingZeroCount) as the digit. Two or more bits leave the
			// cell unchanged.
			val digit: Int? = when (bitCount(mask)) {
			0 -> 0
			1 -> trailingZeroCount(mask)
			else -> null
			}

			if (digit != null) {
				val select = selectedCell

				if (select != null) {
					setDigit(select, digit)
				}
			}
		}
	}

	//-----------------------------------------------------------------
	private var cellClickListener: BoardGame.OnCellClickListener = object : BoardGame.OnCellClickListener {
		override fun onCellClick(location: Int?) {
			// A null location clears the selection.
			selectCell(location)
		}
	}

	//-----------------------------------------------------------------
	private var solvedClickListener: View.OnClickListener = object : View.OnClickListener {
		override fun onClick(view: View) {
			if (view.id == R.id.solved) {
				checkSolution()
			}
		}
	}

	/*
	//============================================================
	// Helpers
	//============================================================

	*/
	//-----------------------------------------------------------------
	private fun selectCell(addr: Int?) {
		selectedCell = addr
		// The companion shows the selected cell's digit, or null when nothing is selected.
		val digit = if (addr == null) null else puzzle[addr]
		boardView.setSelectedLocation(addr)
		companion.setDigit(digit)
	}

	//-----------------------------------------------------------------
	private fun setDigit(addr: Int, digit: Int) {
		// The model, the board cell and the digit counts are updated together, so they must not be
		// changed separately.
		puzzle[addr] = digit.toByte()
		boardView.cellGrid.getCell(addr).setValue(digit, 0)
		companion.updateDigitCount(puzzle)
	}

	//-----------------------------------------------------------------
	private fun resetPuzzle() {
		// The selection is cleared before the style changes so that no index from the previous
		// size stays selected.
		selectCell(null)
		boardView.setPuzzleStyle(puzzleStyle)
		companion.maskSelector.setPuzzleStyle(puzzleStyle)

		for (i in puzzle.indices) {
			puzzle[i] = 0
		}
		val cellGrid = boardView.cellGrid
		cellGrid.clearBackgrounds()

		// Cells are redrawn in the grid style's cellOrder; if the grid has no style, none are
		// redrawn.
		val cellOrder = cellGrid.puzzleStyle?.cellOrder
		if (cellOrder != null) {
			for (i in cellOrder) {
				cellGrid.getCell(i).setValue(puzzle[i].toInt(), 0)
			}
		}

		boardView.cellGrid.setVisibility(View.VISIBLE)
		companion.updateDigitCount(puzzle)

		// The first selection is deferred to the board's message queue, so it runs after the
		// current work. The cell index is read from puzzleStyle.maxClues at that time.
		boardView.post(object : Runnable {
			override fun run() {
				selectCell(puzzleStyle.maxClues)
			}
		})
	}

	//-----------------------------------------------------------------
	// Static fields
	//-----------------------------------------------------------------

	companion object {
		const val DEFAULT_INDEX = 0
	}
}
