/*
 * Restarts demo generation on a companion click: the running generator is interrupted and cleared
 * before a new one starts.
 */
package app.clicks

import android.view.View
import com.calnozo.sudoku.DemoActivity
import com.calnozo.sudoku.ui.companions.DemoCompanion

class DemoCompanionClickListener(private val companion: DemoCompanion) : View.OnClickListener {
	override fun onClick(view: View?) {
		(companion.context as DemoActivity).let {
			it.generator?.interrupt()
			it.generator = null
			it.startGeneration()
		}
	}
}
