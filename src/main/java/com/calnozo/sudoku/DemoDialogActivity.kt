/*
 * Shows a dialog of option buttons that opens either the puzzle entry screen or the demo screen,
 * and closes on any tap outside the buttons. onCreate attaches one shared listener to every
 * TextView inside the button box and colours them, the box's frame and their text from the current
 * theme. The listener picks the target activity from the tapped view's id and passes on the
 * BoardSize from this activity's own launch intent. For the demo screen it also passes on the
 * Value2 int and shows a toast first. Either way this dialog then finishes.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import sudoku.game.BoardSize
import java.io.Serializable
import kotlin.reflect.KClass
import app.ui.UiHelper

//-----------------------------------------------------------------

class DemoDialogActivity : Activity() {
	/**
	 * Holds the option buttons; its parent is the frame that gets the edge colour, and that same
	 * colour is used for the button text.
	 */
	private lateinit var buttonBox: ViewGroup

	//-----------------------------------------------------------------
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_demo_dialog)

		val rootLayout: View = findViewById(R.id.root)
		// Taps that reach the root (outside the buttons) dismiss the dialog without launching
		// anything.
		rootLayout.setOnClickListener(object : View.OnClickListener {
			override fun onClick(view: View) {
				finish()
			}
		})

		buttonBox = findViewById(R.id.button_box)
		val buttonCount = buttonBox.childCount
		if (buttonCount > 0) {
			for (i in 0 until buttonCount) {
				val child = buttonBox.getChildAt(i)
				// Only TextView children (Button included) get the listener; any other child in
				// the box is ignored here and in the colouring loop below.
				if (child is TextView) {
					child.setOnClickListener(buttonClickListener)
				}
			}
		}

		val theme = (application as VersatileSudoku).settings.theme
		val resources = resources

		// Both colours come from the theme's accents through UiHelper.applyAlphaAndBrightness, so
		// they follow the user's theme.
		val colourEdge = UiHelper.applyAlphaAndBrightness(theme.getAccentDark(resources), coeffB = 0.75f)
		val colourButton = UiHelper.applyAlphaAndBrightness(theme.getAccentLight(resources), 1.5f, 0.75f)

		val frame = buttonBox.parent as View
		frame.setBackgroundColor(colourEdge)

		if (buttonCount > 0) {
			for (i in 0 until buttonCount) {
				val child = buttonBox.getChildAt(i)
				if (child is TextView) {
					child.setBackgroundColor(colourButton)
					child.setTextColor(colourEdge)
				}
			}
		}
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
	// Inner classes
	//============================================================

	private val buttonClickListener: View.OnClickListener = object : View.OnClickListener {
		override fun onClick(view: View) {
			// resCode doubles as the toast switch: null means no launch toast. slotCount counts
			// how many extras beyond Value1 are forwarded.
			val activityClass: KClass<out Activity>
			val resCode: Int?
			val slotCount: Int

			when (view.id) {
				R.id.own_puzzle -> {
					activityClass = EnterPuzzleActivity::class
					resCode = null
					slotCount = 0
				}
				R.id.generate_puzzle -> {
					activityClass = DemoActivity::class
					resCode = R.string.demo
					slotCount = 1
				}
				else -> return
			}

			if (resCode != null) {
				val resources = resources
				// Newlines in the label are turned into spaces so it reads as one line inside the
				// toast message.
				val name = resources.getString(resCode).replace('\n', ' ')
				val message = resources.getString(R.string.launchPage, name)
				UiHelper.showToast(this@DemoDialogActivity, message)
			}

			val intent = Intent(this@DemoDialogActivity, activityClass.java)
			val source = this@DemoDialogActivity.intent
			// The launching intent must carry a BoardSize under Value1; if it is missing, this
			// cast throws.
			var style: Serializable = source.getSerializableExtra("com.calnozo.sudoku.Value1") as BoardSize
			intent.putExtra("com.calnozo.sudoku.Value1", style)

			if (slotCount >= 1) {
				// If the launching intent has no Value2, 0 is forwarded.
				intent.putExtra("com.calnozo.sudoku.Value2", source.getIntExtra("com.calnozo.sudoku.Value2", 0))
			}

			startActivity(intent)
			// Finishing removes the dialog, so Back from the new screen does not return to it.
			this@DemoDialogActivity.finish()
		}
	}
}
