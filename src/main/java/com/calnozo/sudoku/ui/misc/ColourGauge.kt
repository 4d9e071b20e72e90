/*
 * A horizontal gauge of tappable coloured elements, built once at construction from styled
 * attributes: the mode picks either the difficulty colours or the layer colours from
 * IntentTokenHelper, and each element is an inflated gauge_bar_element whose Int tag is its index.
 * Selection goes through the selectedIndex setter, which repaints each element's border and
 * selected state, either one element at a time or cumulatively up to the chosen index. Taps on any
 * element, arrows included, reach the registered ItemClickListener through onClick with that tag.
 * applyColour can later restyle text colours and give arrow elements a background.
 */
package com.calnozo.sudoku.ui.misc

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.StateSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import billing.PurchaseUtils
import com.calnozo.sudoku.R
import sudoku.game.IntentTokenHelper
import app.ui.UiHelper

class ColourGauge(ctx: Context, attrs: AttributeSet) : LinearLayout(ctx, attrs), View.OnClickListener {

    /**
     * Setting the same value again returns at once, so listeners or callers can reassign freely
     * without repainting.
     */
    var selectedIndex: Int? = null
        set(value) {
            if (field == value) return
            val idx = value

            // In cumulative mode every non-arrow element up to the index is selected and only the
            // chosen one is bordered; selecting 3 selects tags 0 to 3 and borders tag 3.
            if (cumulative) {
                // Null maps to -1, which no tag of 0 or more satisfies, so every element is
                // cleared.
                val id = idx ?: -1
                for (i in 0 until childCount) {
                    val v = getChildAt(i) as ViewGroup
                    val t = v.tag
                    if (t is Int && t >= 0) {
                        updateElement(v, t <= id, t == id)
                    }
                }
            } else {
                // Only the previous and the new element are touched; findViewWithTag may find
                // nothing, which updateElement tolerates.
                val oldIdx = field
                if (oldIdx != null) {
                    updateElement(findViewWithTag(oldIdx), false, false)
                }
                if (idx != null) {
                    updateElement(findViewWithTag(idx), true, true)
                }
            }

            field = idx
        }

    private var mode: Int
    private var arrows: Boolean
    /**
     * Alpha values (defaults 64 and 255) for the unselected and selected colour states of the
     * drawables and text.
     */
    private var unselectedAlpha: Int
    private var selectedAlpha: Int
    private var cumulative: Boolean

    private val normalBorderColour = UiHelper.getColorCompat(resources, R.color.colourGaugeBorderNormal)
    private val selectedBorderColour = UiHelper.getColorCompat(resources, R.color.colourGaugeBorderSelected)

    var leftArrow: View? = null
    var rightArrow: View? = null

    init {
        val a = ctx.theme.obtainStyledAttributes(attrs, R.styleable.ColourGauge, 0, 0)

        // Attribute indices are positions in the R.styleable.ColourGauge array, read with their
        // defaults.
        val m = a.getInteger(4, 1)
        // Falls back to the first mode when the attribute matches none
        this.mode = PurchaseUtils.copyPrefix(2).find { PurchaseUtils.toZeroBased(it) == m } ?: 1
        this.arrows = a.getBoolean(3, false)

        this.unselectedAlpha = a.getInteger(0, 64)
        this.selectedAlpha = a.getInteger(1, 255)
        this.cumulative = a.getBoolean(2, false)
        a.recycle()

        val r = context.resources

        val colours: IntArray
        val count: Int
        val start: Int

        when (PurchaseUtils.toZeroBased(this.mode)) {
            0 -> {
                // Mode 0 colours every difficulty and numbers from tag 0; mode 1 starts at tag 1,
                // so the colours array is indexed by the tag itself and must hold at least count
                // entries.
                colours = IntArray(IntentTokenHelper.difficultyColours.size)
                for (i in colours.indices) colours[i] = UiHelper.getColorCompat(r, IntentTokenHelper.difficultyColours[i])
                count = IntentTokenHelper.difficultyCount
                start = 0
            }
            1 -> {
                colours = IntentTokenHelper.INSTANCE.getLayerColours(r)
                count = IntentTokenHelper.lastLayerIndex + 1
                start = 1
            }
            else -> throw NoWhenBranchMatchedException()
        }

        // Any children inflated from XML are dropped before the elements are built.
        this.removeAllViewsInLayout()
        leftArrow = null
        rightArrow = null

        val inflater = LayoutInflater.from(context)
        // Arrow elements carry negative tags (-2 left, -1 right)
        if (this.arrows) {
            leftArrow = createBarElement(inflater, this, null, -2, "\u25c0")
        }
        for (i in start until count) {
            // Captions count from 1 whatever the start tag, so in layer mode tag 1 shows "1".
            createBarElement(inflater, this, colours[i], i, "${i - start + 1}")
        }
        if (this.arrows) {
            rightArrow = createBarElement(inflater, this, null, -1, "\u25b6")
        }
    }

    /**
     * Every tagged element gets a text colour of the given colour at selectedAlpha when selected
     * and unselectedAlpha otherwise; only arrow elements, created without a background, also get a
     * state drawable from gaugeColour.
     */
    fun applyColour(colour: Int, gaugeColour: Int) {
        val r = Color.red(colour)
        val g = Color.green(colour)
        val b = Color.blue(colour)
        val selectedColour = Color.argb(this.selectedAlpha, r, g, b)
        val unselectedColour = Color.argb(this.unselectedAlpha, r, g, b)
        val states = arrayOf(intArrayOf(android.R.attr.state_selected), StateSet.WILD_CARD)
        val colours = intArrayOf(selectedColour, unselectedColour)
        val csl = ColorStateList(states, colours)

        for (i in 0 until this.childCount) {
            val v = this.getChildAt(i)
            val t = v.tag
            if (v is ViewGroup && t is Int) {
                val tv = v.getChildAt(0) as TextView
                tv.setTextColor(csl)
                if (t < 0) {
                    tv.background = createStateDrawable(gaugeColour)
                }
            }
        }
    }

    private fun createStateDrawable(colour: Int): Drawable {
        val drawable = StateListDrawable()

        // The selected state is added before the wildcard because StateListDrawable uses the first
        // matching entry, and WILD_CARD matches every state.
        val stateSelected = intArrayOf(android.R.attr.state_selected)
        val colourA = Color.argb(
            this.selectedAlpha,
            Color.red(colour),
            Color.green(colour),
            Color.blue(colour)
        )
        drawable.addState(stateSelected, ColorDrawable(colourA))

        val stateDefault = StateSet.WILD_CARD
        val colourB = Color.argb(
            this.unselectedAlpha,
            Color.red(colour),
            Color.green(colour),
            Color.blue(colour)
        )
        drawable.addState(stateDefault, ColorDrawable(colourB))

        return drawable
    }

    /** Sets the left arrow only; the right one follows the layer count in GameCompanion.updateLayerGauge. */
    fun setArrowsEnabled(enabled: Boolean) {
        (leftArrow as? ViewGroup)?.let {
            // Enabling the arrow also selects its TextView so it takes the selected alpha colours.
            it.isEnabled = enabled
            it.getChildAt(0).isSelected = enabled
        }
    }

    /**
     * The container's background acts as the border, while the inner TextView's selected state
     * drives its drawable and text colour.
     */
    fun updateElement(v: ViewGroup?, selected: Boolean, bordered: Boolean) {
        v?.setBackgroundColor(if (bordered) selectedBorderColour else normalBorderColour)
        v?.getChildAt(0)?.isSelected = selected
    }

    private var itemClickListener: ItemClickListener? = null

    override fun onClick(v: View?) {
        val tag = v?.tag
        if (tag is Int) {
            // Arrow taps arrive with negative indices, so the listener must tell them apart from
            // element indices.
            itemClickListener?.onItemClick(this, tag)
        }
    }

    fun setOnItemClickListener(listener: ItemClickListener) {
        this.itemClickListener = listener
    }

    interface ItemClickListener {
        fun onItemClick(gauge: ColourGauge, index: Int)
    }

    companion object {
        private fun createBarElement(inflater: LayoutInflater, gauge: ColourGauge, colour: Int?, index: Int, caption: String): ViewGroup {
            // Inflated with attachToRoot false so it takes the gauge's layout params, then added
            // explicitly below.
            val v = inflater.inflate(R.layout.gauge_bar_element, gauge, false) as ViewGroup
            v.setBackgroundColor(gauge.normalBorderColour)

            val tv = v.getChildAt(0) as TextView
            // A null colour leaves the TextView without a background until applyColour supplies
            // one.
            if (colour != null) {
                tv.background = gauge.createStateDrawable(colour)
            }
            tv.text = caption

            v.tag = index
            v.setOnClickListener(gauge)

            gauge.addView(v)
            return v
        }
    }
}
