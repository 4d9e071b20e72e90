/*
 * Shows either a URL passed in the intent or the bundled help page in a WebView, themed with the
 * app palette. onCreate first sets up the top bar colours and a tinted, tiled background. If the
 * intent carries a URL, it loads that URL and stops. Otherwise it turns on JavaScript and
 * registers the activity as "Me", so the help page can call mailMe, then loads the help HTML from
 * assets. Back presses step through the WebView history before they leave the activity.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.content.Intent
import android.graphics.LightingColorFilter
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import app.asset.AssetLoader
import com.calnozo.sudoku.ui.topBar.TopBarWithText
import app.ui.UiHelper

class WebViewActivity : Activity() {

    private lateinit var pageView: WebView

    /**
     * Returning false lets the WebView load every link itself instead of handing it to another
     * app.
     */
    class NavigationClient : WebViewClient() {
        override
        fun shouldOverrideUrlLoading(v: WebView?, r: WebResourceRequest?): Boolean {
            return false
        }
    }

    /**
     * Called from page script through the "Me" object registered in onCreate; opens an email
     * composer with a fixed recipient and the localized subject.
     */
    @JavascriptInterface
    fun mailMe() {
        val addresses = arrayOf("support@puzzles.example")
        val subject = getString(R.string.emailSubject)
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, addresses)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // If no app can handle the mailto intent, startActivity throws, and the error text is
        // shown in a long toast instead.
        try {
            startActivity(intent)
        } catch (x: Exception) {
            val message = resources.getString(R.string.emailFailed, x.localizedMessage)
            UiHelper.showToastMessage(this, message, Toast.LENGTH_LONG)
        }
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webview)

        val topBar = findViewById<TopBarWithText>(R.id.topBar)

        val intent = getIntent()

        pageView = findViewById<WebView>(R.id.page)
        // Keeps the WebView see-through so the tiled background on its parent frame shows.
        pageView.setBackgroundColor(0) // Transparent.
        val settings = pageView.settings
        settings.setDisplayZoomControls(true)

        val loader = AssetLoader.sharedInstance
        val image = loader.loadBitmap(this, "info_bkgr")

        val palette = (application as VersatileSudoku).settings.theme
        val accentColour = palette.getAccentLight(resources)
        topBar.setColours(palette.getAccentDark(resources), accentColour)

        val tile = BitmapDrawable(resources, image)
        val tileMode = Shader.TileMode.REPEAT
        tile.setTileModeXY(tileMode, tileMode)
        // With nothing added, the filter multiplies each pixel by the accent colour, so the tile
        // takes the accent tint.
        tile.colorFilter = LightingColorFilter(accentColour, /*add=*/0)

        // The background goes on the WebView's parent, which must be a View for this cast to
        // succeed.
        val frame = pageView.parent as View
        frame.background = tile

        val pageTitle = intent.getStringExtra("com.calnozo.sudoku.WebTitle")
            ?: resources.getString(R.string.helpPageText)
        topBar.setText(pageTitle)

        pageView.setWebViewClient(NavigationClient())

        // An external URL is loaded without JavaScript or the "Me" interface, and the return skips
        // the help-page path.
        val URL = intent.getStringExtra("com.calnozo.sudoku.Value1")
        if (URL != null) {
            pageView.loadUrl(URL)
            return
        }

        pageView.settings.setJavaScriptEnabled(true)
        pageView.addJavascriptInterface(this, "Me")

        try {
            val main = resources.getString(R.string.helpPath) + "/help"
            val text = AssetLoader.sharedInstance.loadText(this, main)
            val substitute = try {
                val metrics = resources.getDisplayMetrics()
                // Pixels divided by dpi give inches; a 1200x1920 screen at 240 dpi is 5 by 8
                // inches, a diagonal of about 9.4, so it gets the tablet stylesheet.
                val sizeX = metrics.widthPixels / metrics.xdpi
                val sizeY = metrics.heightPixels / metrics.ydpi
                val diagonal = Math.hypot(sizeX.toDouble(), sizeY.toDouble()).toFloat()
                diagonal >= 6 // inches
            } catch (x: Exception) {
                false
            }
            // Tablet-sized screens get their own stylesheet.
            val text2 = if (!substitute) text
            else text.replace("style.css", "styleTablet.css")
            // The base URL points into the app's assets, so relative references such as style.css
            // resolve next to the help file.
            val baseUrl = "file:///android_asset/${main}.html"
            pageView.loadDataWithBaseURL(baseUrl, text2, "text/html", "utf-8", null)
        } catch (x: Exception) {}
    }

    override
    fun onBackPressed() {
        if (pageView.canGoBack()) {
            pageView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override
    fun onResume() {
        super.onResume()
        (application as VersatileSudoku).cancelToast()
        // Immersive mode is applied again on every resume, after any pending app toast is
        // cancelled.
        UiHelper.setImmersiveMode(window)
    }
}
