/*
 * Shows one image chosen by intent extras under a titled top bar, over a tiled background tinted
 * with the theme's light accent. The image loads only when the Value1 extra is present, from the
 * location in Value2, or from "data" when that extra is absent.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import app.asset.AssetLoader
import com.calnozo.sudoku.ui.topBar.TopBarWithText
import app.ui.UiHelper

class ImageViewActivity : Activity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_imageview)

        val topBar: TopBarWithText = findViewById(R.id.topBar)
        val intent = this.intent
        intent.getStringExtra("com.calnozo.sudoku.WebTitle")?.let { topBar.setText(it) }
        val imageView: ImageView = findViewById(R.id.page)
        intent.getStringExtra("com.calnozo.sudoku.Value1")?.let { value ->
            val location = intent.getStringExtra("com.calnozo.sudoku.Value2") ?:
                "data"
            val bitmap = AssetLoader.sharedInstance.loadBitmap(this, value, location)
            imageView.setImageBitmap(bitmap)
        }
        val bg = AssetLoader.sharedInstance.loadBitmap(this,
            "info_bkgr")
        val resources = this.resources
        // The dark and light accents colour the top bar, and the light one also tints the
        // background.
        val palette = (application as VersatileSudoku).settings.theme
        val lightColour = palette.getAccentLight(resources)
        val darkColour = palette.getAccentDark(resources)
        topBar.setColours(darkColour, lightColour)

        // Tiles repeat in both directions and are set on the image view's parent, not on the image
        // view itself.
        val drawable = BitmapDrawable(resources, bg)
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        // Each channel is multiplied by the light accent and nothing is added, so white tiles take
        // the accent colour and black stays black.
        val filter = LightingColorFilter(lightColour, Color.TRANSPARENT)
        drawable.colorFilter = filter
        (imageView.parent as View).background = drawable
    }

    override fun onResume()
    {
        super.onResume()

        (application as VersatileSudoku).cancelToast()
        // Runs each time the activity returns, after any pending toast is cancelled.
        UiHelper.setImmersiveMode(window)
    }
}
