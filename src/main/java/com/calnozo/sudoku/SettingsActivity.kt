/*
 * Builds a settings panel whose buttons work as toggles backed by the SettingsStore held by the
 * VersatileSudoku application. onCreate must run first, because it fills the lateinit settings,
 * buttonBox and drawables fields that the click listener and the two helpers read. Each toggle
 * keeps its on or off state in the button's isSelected flag. That flag is copied from the store at
 * start and flipped together with the store on each tap, and refreshButton turns it into the
 * matching tick image. Theme taps and toggle taps both save the store before the broadcast goes
 * out.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.asset.AssetLoader
import app.ui.UiHelper
import sudoku.game.IntentTokenHelper
import sudoku.game.SettingsStore
import sudoku.game.ThemePalette

/**
 * Settings screen: on/off buttons for the game options and a button that
 * switches to the next colour theme. Every change is saved and announced
 * with a "SettingsChanged" broadcast.
 */
class SettingsActivity : Activity() {

    companion object { const val defaultCode = 0 }

    lateinit var settings: SettingsStore
    lateinit var buttonBox: ViewGroup

    /** Checked / unchecked tick drawables pre-bounded to the text size. */
    lateinit var drawables: Array<Drawable>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sudokuApp = application as VersatileSudoku
        settings = sudokuApp.settings

        setContentView(R.layout.activity_settings)

        // Tapping outside the buttons closes the screen.
        findViewById<View>(R.id.root).setOnClickListener { finish() }
        buttonBox = findViewById(R.id.button_box)

                                                                                        val r = resources
                                                                                        val textSize = r.getDimensionPixelSize(R.dimen.ctrlButtonTextSize)
                                                                                        val halfGap = r.getDimensionPixelOffset(R.dimen.ctrlButtonDrawablePadding) shr 1
                                                                                        // Each tick bitmap is scaled to the text height with
                                                                                        // its aspect ratio kept, so a 64x48 image at a
                                                                                        // textSize of 36 becomes 48x36. The bounds are
                                                                                        // shifted right by half the drawable padding (shr 1
                                                                                        // turns 10 px into 5). Index 0 is the checked tick
                                                                                        // and index 1 the unchecked one, which is the order
                                                                                        // refreshButton relies on.
                                                                                        drawables = arrayOf("tick_on", "tick_off").map { name ->
                                                                                            val bm = AssetLoader.sharedInstance.loadBitmap(this, name)!!
                                                                                            val w = bm.width * textSize / bm.height
                                                                                            val scaled = Bitmap.createScaledBitmap(bm, w, textSize, true)
                                                                                            BitmapDrawable(r, scaled).also { it.setBounds(halfGap, 0, w + halfGap, textSize) }
                                                                                        }.toTypedArray()

        // Only buttons whose id maps to a stored flag get an initial state. Other buttons, such as
        // the theme button, keep their layout selection but still get the shared listener.
        for (i in 0 until buttonBox.childCount) buttonBox.getChildAt(i).let { child ->
            if (child is Button) {
                val state = when (child.id) {
                    R.id.hiliteAdjacent_checkbox -> settings.hiliteAdjacent
                    R.id.show_time_checkbox -> settings.timeVisible
                    R.id.soundEffects_checkbox -> settings.soundOn
                    R.id.startGrids_checkbox -> settings.startWithGrids
                    else -> null
                }
                if (state != null) { child.isSelected = state; refreshButton(child) }
                child.setOnClickListener(clickListener)
            }
        }
        applyColours()
    }

    val clickListener: View.OnClickListener = View.OnClickListener { v ->
        try {
            val id = v.id
            if (id == R.id.next_colour_theme) {
                // The theme index wraps around: with a COUNT of 5, theme 4 goes back to 0.
                settings.colourTheme = (settings.colourTheme + 1) % ThemePalette.COUNT
                settings.save()
                applyColours()
            } else {
                // The new value comes from the button's shown state, not from the store, so the
                // two must stay in step. An unknown id returns before isSelected changes and
                // before any broadcast is sent.
                val newState = !v.isSelected
                when (id) {
                    R.id.soundEffects_checkbox -> { settings.soundOn = newState; settings.save() }
                    R.id.show_time_checkbox -> { settings.timeVisible = newState; settings.save() }
                    R.id.startGrids_checkbox -> { settings.startWithGrids = newState; settings.save() }
                    R.id.hiliteAdjacent_checkbox -> { settings.hiliteAdjacent = newState; settings.save() }
                    else -> return@OnClickListener
                }
                v.isSelected = newState
                refreshButton(v as Button)
            }
            // This is reached by both branches after the save and carries the timestamp extras
            // that IntentTokenHelper adds.
            sendBroadcast(Intent("com.calnozo.sudoku.SettingsChanged")
                .also { IntentTokenHelper.INSTANCE.addTimestampExtras(this, it) })
        } catch (e: Exception) { /* ignored */ }
    }

    /** Shows the tick image matching the button's selected state. */
    fun refreshButton(button: Button) {
                                                                                                            // The drawables already got their bounds in
                                                                                                            // onCreate, and setCompoundDrawables keeps those
                                                                                                            // bounds instead of using the intrinsic size.
                                                                                                            button.setCompoundDrawables(drawables[if (button.isSelected) 0 else 1], null, null, null)
    }

    /** Applies the current theme's colours to the panel and its buttons. */
    fun applyColours() {
        val palette = settings.theme
        val r = resources

        // The panel uses the dark accent with coeffB set to 0.75. The buttons use the light accent
        // passed with 1.50 and 0.75, and the button text reuses the panel colour.
        val panelBg = UiHelper.applyAlphaAndBrightness(palette.getAccentDark(r), coeffB = 0.75f)
        val buttonBg = UiHelper.applyAlphaAndBrightness(palette.getAccentLight(r), 1.50f, 0.75f)
                                                                                        val buttonTextColor = panelBg
        // The background goes on the parent of buttonBox, not on the box itself.
        val parent = buttonBox.parent as View
        parent.setBackgroundColor(panelBg)

        for (i in 0 until buttonBox.childCount) buttonBox.getChildAt(i).let { child ->
            if (child is Button) {
                child.setBackgroundColor(buttonBg)
                child.setTextColor(buttonTextColor)
            }
        }
    }

    /** Cancels the app's pending toast and re-applies the window's immersive mode. */
    override fun onResume() {
        super.onResume()
        (application as VersatileSudoku).cancelToast()
        UiHelper.setImmersiveMode(window)
    }
}
