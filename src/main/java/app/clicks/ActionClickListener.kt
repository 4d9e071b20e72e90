/*
 * Routes a button click by action code: the generate action restarts the demo activity's
 * generator, the new game action starts a fresh game only once the current one is solved, and
 * every other code makes the enclosing activity go back.
 */
package app.clicks

import android.app.Activity
import android.view.View
import app.views.CustomView
import com.calnozo.sudoku.DemoActivity
import com.calnozo.sudoku.GameActivity
import com.calnozo.sudoku.ui.companions.GameResultView

/**
 * The target must be of the type the action expects, or the cast in onClick throws.
 */
class ActionClickListener(
	private val target: Any,
	private val action: Int
) : View.OnClickListener {
	override fun onClick(view: View?) {
		when (action) {
			ACTION_GENERATE -> {
				(target as DemoActivity).let {
					it.generator?.interrupt()
					it.generator = null
					it.startGeneration()
				}
			}
			ACTION_NEW_GAME -> {
				((target as GameResultView).context as GameActivity).let {
					if (it.state.solved) {
						it.gameScreen.startNewGame()
					}
				}
			}
			else -> {
				// any other action goes back
				((target as CustomView).context as? Activity)?.onBackPressed()
			}
		}
	}

	companion object {
		const val ACTION_GENERATE = 0
		const val ACTION_NEW_GAME = 1
	}
}
