/*
 * Shows the player's points in a bar or, in the top-bar style, a fixed demo title instead. The
 * style is read once from the view's attributes during construction. After that, updatePoints does
 * nothing in the top-bar style, and otherwise it reloads the points from the application settings.
 */
package app.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import app.asset.AssetLoader
import com.calnozo.sudoku.R
import com.calnozo.sudoku.VersatileSudoku

abstract class PointsBarView(ctx: Context, attrSet: AttributeSet?) : CustomView(ctx, attrSet) {
    private val useTopBarStyle: Boolean
    private val pointsView: TextView

    init {
        // Reads the first attribute of AssetLoader.demoAttrs, defaulting to false, and recycles
        // the typed array; with no attribute set the style is off.
        useTopBarStyle = attrSet != null && ctx.theme.obtainStyledAttributes(attrSet, AssetLoader.demoAttrs, 0, 0)
            .run { getBoolean(0, false).also { recycle() } }
        pointsView = findViewById(R.id.pointsView)
        if (useTopBarStyle) {
            pointsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.topBarTxtSize))
            pointsView.textScaleX =
                if (Build.VERSION.SDK_INT >= 29) {
                    resources.getFloat(R.dimen.topBarTitleScaleX)
                } else {
                    val tmpVal = TypedValue()
                    resources.getValue(R.dimen.topBarTitleScaleX, tmpVal, false)
                    tmpVal.float
                }
            pointsView.text = resources.getString(R.string.demo)
        } else {
            updatePoints()
        }
    }

    fun updatePoints() {
        if (useTopBarStyle) {
            return
        }
        val settings = (context.applicationContext as VersatileSudoku).settings
        pointsView.text = context.resources.getString(R.string.points_format, settings.points)
    }

    fun setOnPointViewClickListener(listener: View.OnClickListener) {
        pointsView.setOnClickListener(listener)
    }
}
