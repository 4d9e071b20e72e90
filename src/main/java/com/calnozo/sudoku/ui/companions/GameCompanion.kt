/*
 * Shows the controls for a running game and reads the PuzzleState of its hosting GameActivity.
 * init inflates companion_game and creates four buttons from buttonIdsAndNames. Only the grids and
 * consistency buttons also take long clicks. The host attaches listeners through the setter
 * methods. It calls updateMaskSelector and updateLayerGauge after state changes, which refresh the
 * mask selector and the layer gauge arrows from the game state.
 */
package com.calnozo.sudoku.ui.companions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.calnozo.sudoku.GameActivity
import com.calnozo.sudoku.R
import com.calnozo.sudoku.ui.misc.ColourGauge
import com.calnozo.sudoku.ui.misc.MaskSelector
import sudoku.game.IntentTokenHelper
import app.game.PuzzleState
import app.ui.UiHelper
import app.util.MiscUtils

class GameCompanion(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs) {

    private val pushButtons: Array<Button>
    val gridsButton: Button
    val consistencyButton: Button
    private val longClickButtons: Array<Button>
    val gauge: ColourGauge
    val maskSelector: MaskSelector
    private val game: PuzzleState

    companion object {
        val buttonIdsAndNames = arrayOf(
            Pair(R.id.grids_button, "grids"),
            Pair(R.id.consistency_button, "consistency"),
            Pair(R.id.accuracy_button, "accuracy"),
            Pair(R.id.giveup_button, "giveup")
        )
    }

    init {
        // The cast throws if the panel is placed in any activity other than GameActivity.
        game = (context as GameActivity).state
        LayoutInflater.from(context).inflate(R.layout.companion_game, this)

        pushButtons = UiHelper.createCtrlButtons(context, buttonIdsAndNames, this)
        // first throws if no created button has the grids id.
        gridsButton = pushButtons.first { it.id == R.id.grids_button }
        consistencyButton = pushButtons.first { it.id == R.id.consistency_button }
        longClickButtons = arrayOf(gridsButton, consistencyButton)

        gauge = findViewById(R.id.colour_gauge)
        // The left arrow stays off until updateLayerGauge or enableArrows runs.
        gauge.setArrowsEnabled(false)

        maskSelector = findViewById(R.id.mask_selector)
    }

    /**
     * The selected value is a bit mask: a single set bit such as 0b0100 becomes index 2 through
     * the trailing-zero count; several bits pass the whole mask. Null hides the selector, and
     * INVISIBLE keeps its space in the layout.
     */
    fun updateMaskSelector() {
        val selValue = game.getSelectedValue()
        if (selValue != null) {
            val numBits = MiscUtils.bitCount(selValue)
            if (numBits == 1) {
                val selIndex = MiscUtils.trailingZeroCount(selValue)
                maskSelector.setValue(selIndex)
            } else {
                maskSelector.setMask(selValue)
            }
            maskSelector.visibility = View.VISIBLE
        } else {
            maskSelector.visibility = View.INVISIBLE
        }
    }

    fun updateLayerGauge() {
        val layerIndex = game.nextLayer()
        gauge.selectedIndex = layerIndex

        val layersAllAvailable = IntentTokenHelper.lastLayerIndex
        // The right (layer-up) arrow is off once layerIndex reaches lastLayerIndex; it is only
        // changed when it is a ViewGroup, whose first child's selected state follows the enabled
        // state.
        val hasNext = layerIndex < layersAllAvailable
        val rightArrow = gauge.rightArrow
        if (rightArrow is ViewGroup) {
            rightArrow.isEnabled = hasNext
            rightArrow.getChildAt(0).isSelected = hasNext
        }
        // With layer index 0 or 1 and no pending changes, the left (layer-down) arrow is turned
        // off. Any pending change keeps it on.
        val disableDown = layerIndex <= 1 && !game.hasPendingChanges()
        gauge.setArrowsEnabled(!disableDown)
    }

    fun enableArrows() {
        gauge.setArrowsEnabled(true)
    }

    fun setOnMaskChangeListener(listener: MaskSelector.MaskChangeListener) {
        maskSelector.setOnMaskChangeListener(listener)
    }

    fun setOnLongClickButtonsListener(listener: OnLongClickListener) {
        for (button in longClickButtons)
            button.setOnLongClickListener(listener)
    }

    fun setOnPushButtonClickListener(listener: OnClickListener) {
        // All four buttons share one listener, which has to tell them apart by view id.
        for (button in pushButtons)
            button.setOnClickListener(listener)
    }

    fun setOnLayerClickListener(listener: ColourGauge.ItemClickListener) {
        gauge.setOnItemClickListener(listener)
    }
}
