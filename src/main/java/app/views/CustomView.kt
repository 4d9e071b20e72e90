package app.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Base of the top bars: inflates the subclass's layout into itself, so subclass constructors can
 * look up its views right after super().
 */
abstract class CustomView(ctx: Context, attrSet: AttributeSet?) : FrameLayout(ctx, attrSet) {

    init {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true)
    }

    abstract fun getLayoutId(): Int

    /** The bar takes the dark colour as background and the light one for all of its texts. */
    fun setColours(dark: Int, light: Int) {
        setBackgroundColor(dark)
        setTextColours(this, light)
    }

    private fun setTextColours(group: ViewGroup, colour: Int) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is TextView) {
                child.setTextColor(colour)
            } else if (child is ViewGroup) {
                setTextColours(child, colour)
            }
        }
    }
}
