/*
 * A grid of digit items whose selected states form a bit mask, item at position i standing for bit
 * i. The layout is inflated invisible, and setPuzzleStyle must run before any other method because
 * it fills itemViews, numbers the items and wires their click handlers. User taps and selectItem
 * report the new mask through MaskChangeListener, while setMask and setValue change selection
 * silently.
 */
package com.calnozo.sudoku.ui.misc

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.StateSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.calnozo.sudoku.R
import sudoku.game.BoardSize
import app.ui.UiHelper

class MaskSelector(ctx: Context, attrs: AttributeSet) : FrameLayout(ctx, attrs) {

    fun setPuzzleStyle(puzzleStyle: BoardSize) {
        val items = mutableListOf<TextView>()

        val rows = this.getChildAt(0) as ViewGroup
        for (r in 0 until rows.childCount) {
            val row = rows.getChildAt(r) as ViewGroup
            // Rows are shown until at least side items are collected; a row adds all its items, so
            // with rows of 3 and side 9 the first three rows show and the rest are GONE.
            if (items.size >= puzzleStyle.side) {
                row.visibility = View.GONE
            }
            else {
                for (c in 0 until row.childCount) {
                    val tv = row.getChildAt(c) as TextView
                    items.add(tv)
                    tv.text = "${items.size}"
                }
                row.visibility = View.VISIBLE
            }
        }

        this.itemViews = items.toTypedArray()

        val clickListener = View.OnClickListener { v ->
            if (v != null) {
                // In single-digit mode any other selected item is cleared first, so at most one
                // stays selected and tapping the selected one clears it.
                if (singleDigit) {
                    val selectedItem = itemViews.firstOrNull { it.isSelected }
                    if ((selectedItem != null) && (selectedItem != v)) {
                        selectedItem.isSelected = false
                    }
                }
                v.isSelected = !v.isSelected
                maskChangeListener?.onMaskChange(getCurrentMask())
            }
        }

        // A long click selects only the pressed item
        val longClickListener = View.OnLongClickListener { v ->
            if (v != null) {
                // The mask is captured before changing selection so the listener hears only of a
                // real change.
                val mask = getCurrentMask()
                v.isSelected = true
                itemViews.forEach { if (it != v) it.isSelected = false }
                getCurrentMask().let {
                    if (it != mask) {
                        maskChangeListener?.onMaskChange(it)
                    }
                }
            }
            // Returning true consumes the long click so no ordinary click toggles the item
            // afterwards.
            true
        }

        this.itemViews.forEach { tv ->
            tv.setOnClickListener(clickListener)
            tv.setOnLongClickListener(longClickListener)
        }

        // Reverses the INVISIBLE set at construction once items are ready.
        rows.visibility = View.VISIBLE
    }
    private lateinit var itemViews: Array<TextView>

    init {
        LayoutInflater.from(context).inflate(R.layout.mask_selector, this, true)
        this.getChildAt(0).visibility = View.INVISIBLE
    }

    fun applyColours(valueColour: Int, maskColour: Int) {
        val states = arrayOf(intArrayOf(android.R.attr.state_selected), StateSet.WILD_CARD)
        // Selected items use the mask colour passed through applyAlphaAndBrightness with coeffB
        // 1.5; unselected items use the value colour.
        val colours = intArrayOf(
            UiHelper.applyAlphaAndBrightness(maskColour, coeffB = 1.5f),
            valueColour
        )
        val csl = ColorStateList(states, colours)

        applyTextColour(csl, this)
    }

    fun selectItem(itemIndex: Int, longPress: Boolean) {
        // Index 0 clears everything and always notifies; other indices are 1-based, from 1 to the
        // item count, and go through performClick or performLongClick so the same listeners and
        // single-digit rule apply.
        if (itemIndex == 0) {
            setMask(0)
            maskChangeListener?.onMaskChange(getCurrentMask())
        }
        else {
            val item = itemViews[itemIndex - 1]
            if (longPress) {
                item.performLongClick()
            }
            else {
                item.performClick()
            }
        }
    }

    fun setMask(mask: Short) {
        var m = mask.toInt()
        // Bits beyond the item count are ignored; mask 0b101 selects items "1" and "3".
        for (item in itemViews) {
            item.isSelected = ((m and 1) != 0)
            m = m shr 1
        }
    }

    private var maskChangeListener: MaskChangeListener? = null

    fun setOnMaskChangeListener(listener: MaskChangeListener) {
        this.maskChangeListener = listener
    }

    fun interface MaskChangeListener {
        fun onMaskChange(mask: Short)
    }


    fun setValue(n: Int) {
        // The digit is 1-based, so n = 4 gives mask 8 and selects only item "4".
        val mask = 1 shl (n - 1)
        this.setMask(mask.toShort())
    }

    /**
     * Read at click time, so changing it affects the next tap.
     */
    var singleDigit = false

    private fun getCurrentMask(): Short {
        var mask = 0
        // Inverse of setMask: each selected item at position i sets bit i.
        itemViews.forEachIndexed { index, item ->
            if (item.isSelected) mask = (mask or (1 shl index))
        }
        return mask.toShort()
    }

    companion object {
        /**
         * Walks nested groups recursively so every TextView in the grid gets the colours.
         */
        private fun applyTextColour(csl: ColorStateList, group: ViewGroup) {
            for (i in 0 until group.childCount) {
                val v = group.getChildAt(i)
                if (v is TextView) {
                    v.setTextColor(csl)
                }
                else if (v is ViewGroup) {
                    applyTextColour(csl, v)
                }
            }
        }
    }
}
