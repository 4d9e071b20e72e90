/*
 * Builds the demo panel by inflating companion_demo into this FrameLayout and looking up its
 * colour gauge, its title and description views, and one again button. The button is made by
 * UiHelper from buttonIdsAndNames, and a click starts the generate action. init also takes the
 * application's shared SoundEffects object and sets its volume from the stored settings.
 */
package com.calnozo.sudoku.ui.companions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.clicks.ActionClickListener
import com.calnozo.sudoku.R
import com.calnozo.sudoku.VersatileSudoku
import com.calnozo.sudoku.ui.misc.ColourGauge
import billing.SoundEffects
import app.ui.UiHelper

class DemoCompanion(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs) {

    val parentView: ViewGroup
    @JvmField
    val titleView: TextView
    internal lateinit var colourGauge: ColourGauge
    @JvmField
    internal val descriptionView: TextView
    @JvmField
    val againButton: Button
    var scale: Float? = null

    var listener: SoundEffects.Tone? = null
    @JvmField
    val viewModel: SoundEffects

    companion object {
        /**
         * Holds a single entry, so the first() call in init takes the again button.
         */
        val buttonIdsAndNames = arrayOf(
            Pair(R.id.again_button, "again")
        )
    }

    init {
        val context = getContext()
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.companion_demo, this)

        colourGauge = findViewById(R.id.colour_gauge)

        parentView = findViewById(R.id.page)
        // Title and description are looked up inside the page container, not the whole panel.
        titleView = parentView.findViewById(R.id.title)
        descriptionView = parentView.findViewById(R.id.description)

        againButton = UiHelper.createCtrlButtons(context, buttonIdsAndNames, this).first()
        againButton.setOnClickListener(ActionClickListener(context, ActionClickListener.ACTION_GENERATE))

        val application = context.applicationContext as VersatileSudoku
        viewModel = application.soundEffector
        viewModel.volume = application.settings.soundVolume
    }
}
