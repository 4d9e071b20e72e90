/*
 * Animates the board's gradient background on its own thread by swinging the hue of the theme's
 * dark and light accent colors, then putting them back. The constructor captures the background
 * drawable and both accent colors, and run works on HSV copies of them. Run does five cycles: 48
 * steps up by 3.75 degrees (180 degrees in all), 48 steps back down, then a reset to the starting
 * hues. Each step sends the new pair of colors to the drawable and sleeps 16 ms.
 */
package app.game

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import app.ui.UiHelper
import com.calnozo.sudoku.R
import com.calnozo.sudoku.VersatileSudoku

// Cycles the hue of the board background gradient and then restores its colors.
class BoardColorAnimator(activity: Activity) : Thread() {
    /**
     * mutate() gives this view its own drawable state, so recoloring does not change other
     * drawables built from the same resource.
     */
    private val background =
        activity.findViewById<View>(R.id.boardParent).background.mutate() as GradientDrawable
    private val startColor: Int
    private val endColor: Int

    init {
        val resources = activity.resources
        val theme = (activity.application as VersatileSudoku).settings.getTheme()
        startColor = theme.getAccentDark(resources)
        endColor = theme.getAccentLight(resources)
    }

    // Animate the hue of the accent colors.
    override fun run() {
        // Shift the hue of both gradient colors in the HSV space.
        val hsvColors = Array(2) { FloatArray(3) }
        Color.colorToHSV(startColor, hsvColors[0])
        Color.colorToHSV(endColor, hsvColors[1])
        val originalHues = mutableListOf<Float>()
        for (hsvArray in hsvColors) originalHues += hsvArray[0]

        try {
            repeat(5) {
                repeat(48) {
                    // Ramping route up: Increment the HUE element (0 - 359).
                    for (hsvValues in hsvColors) {
                        var hue = hsvValues[0] + 3.75f
                        // Wraps past the top of the hue circle; for example, 358 + 3.75 = 361.75
                        // becomes 1.75.
                        if (hue >= 360) hue -= 360f
                        hsvValues[0] = hue
                    }
                    pushColors(hsvColors, this)
                    sleep(16L)
                }
                repeat(48) {
                    // Ramping route down: Decrement the HUE element (0 - 359).
                    for (hsvValues in hsvColors) {
                        var hue = hsvValues[0] - 3.75f
                        // Wraps below zero; for example, 1 - 3.75 = -2.75 becomes 357.25.
                        if (hue < 0) hue += 360f
                        hsvValues[0] = hue
                    }
                    pushColors(hsvColors, this)
                    sleep(16L)
                }
                // Sets the exact starting hues before the next cycle begins.
                restoreHues(hsvColors, originalHues, this)
            }
        } catch (e: InterruptedException) {
            // An interrupt during sleep ends the animation but still leaves the board in its
            // original colors.
            restoreHues(hsvColors, originalHues, this)
        }
    }

    companion object {
        private fun restoreHues(
            hsvColors: Array<FloatArray>,
            originalHues: List<Float>,
            animator: BoardColorAnimator
        ) {
            // Restore the original hues.
            for (colorIndex in hsvColors.indices) {
                hsvColors[colorIndex][0] = originalHues[colorIndex]
            }
            pushColors(hsvColors, animator)
        }

        private fun pushColors(hsvColors: Array<FloatArray>, animator: BoardColorAnimator) {
            val colors = mutableListOf<Int>()
            for (hsvArray in hsvColors) {
                colors += Color.HSVToColor(hsvArray)
            }
            // The colors are fixed in an array before the block is posted.
            val colorValues = colors.toIntArray()
            UiHelper.runOnMainThreadAndWait(500L) {
                animator.background.setColors(colorValues)
            }
        }
    }
}
