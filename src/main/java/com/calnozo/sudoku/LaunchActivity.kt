/*
 * Shows a timed splash screen with logos loaded through the shared AssetLoader, over a gradient in
 * the theme's accents. Once the window attaches it hides the system bars. After one second it
 * starts StartActivity and finishes itself.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.ImageView
import app.asset.AssetLoader
import com.calnozo.sudoku.ui.misc.GradientFrameLayout

class LaunchActivity : Activity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launch)

        val loader = AssetLoader.sharedInstance
        val devLogo: ImageView = findViewById(R.id.devLogo)
        devLogo.setImageBitmap(loader.loadBitmap(this,
            "launch_logo"))
        val title: ImageView = findViewById(R.id.title)
        // The title image name comes from a string resource, so it can vary with the device
        // configuration like any other resource.
        val source = resources.getString(R.string.launchTtlImage)
        title.setImageBitmap(loader.loadBitmap(this, source))
        val appLogo: ImageView = findViewById(R.id.appLogo)
        appLogo.setImageBitmap(loader.loadBitmap(this, "launch_app"))

        val palette = (application as VersatileSudoku).settings.theme
        val darkColour = palette.getAccentDark(resources)
        val lightColour = palette.getAccentLight(resources)

        val root: GradientFrameLayout = findViewById(R.id.root)
        root.setColours(darkColour, lightColour)
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // On API 30 and later the bars are hidden through the insets controller; when that
            // controller is null, nothing is hidden.
            window.insetsController?.hide(WindowInsets.Type.systemBars())
        }
        else
        {
            // Older platforms: hide status and navigation bars through the legacy flags
            val setVisibility = View::class.java.getMethod("setSystemUiVisibility",
                Int::class.java)
            // The method is looked up by name and invoked on the decor view; toInt leaves the
            // combined flag value unchanged.
            setVisibility.invoke(window.decorView,
                (View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION).toInt())
        }

        // The delay counts from window attach. Calling finish removes the splash, so going back
        // from StartActivity does not return to it.
        window.decorView.postDelayed(
        {
            val intent = Intent(this, StartActivity::class.java)
            startActivity(intent)
            finish()
        }, 1000L)
    }
}
