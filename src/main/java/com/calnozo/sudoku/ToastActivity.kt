/*
 * Shows a short themed message as its own activity, which closes itself after a delay or when
 * tapped. onCreate styles the message with the theme accents reversed (light fill, dark stroke and
 * text) and sets the delay: 2500 ms when the Value2 extra is 1, otherwise 1500 ms. The delay is
 * scheduled in onAttachedToWindow, which runs after onCreate. The Timer's thread then calls
 * finish, and a tap on the root view cancels the Timer and finishes at once.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import app.ui.UiHelper

import java.util.Timer
import java.util.TimerTask

class ToastActivity : Activity() {
    var delay = 0L
    /**
     * One Timer per activity; whichever comes first, the timed task or a tap, cancels it and
     * finishes.
     */
    val timer = Timer()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        UiHelper.setImmersiveMode(window)

        val timerTask = object : TimerTask() {
            override fun run() {
                timer.cancel()
                finish()
            }
        }

        timer.schedule(timerTask, delay)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toast)

        val messageView = findViewById<TextView>(R.id.messageView)
        val intent = intent
        val message = intent.getCharSequenceExtra("com.calnozo.sudoku.Value1")

        val resources = resources

        val application = application as VersatileSudoku
        val theme = application.settings.theme

        val captionColor = theme.getAccentLight(resources)
        val background = theme.getAccentDark(resources)

        val messageBkgr = GradientDrawable().apply{
            // The corner radius comes from the text padding; cornerRadii takes one x, y pair for
            // each of the four corners.
            val radiusX = messageView.paddingLeft.toFloat()
            val radiusY = messageView.paddingTop.toFloat()
            cornerRadii = floatArrayOf(radiusX, radiusY, radiusX, radiusY, radiusX, radiusY, radiusX, radiusY)
            setStroke(resources.getDimensionPixelSize(R.dimen.msgBkgrStrokeWidth), background)
            setColor(captionColor)
        }

        messageView.background = messageBkgr

        if(message != null) {
            // Messages with a line break are aligned to the start, and single lines are centred.
            messageView.gravity = if(message.contains('\n')) Gravity.START else Gravity.CENTER_HORIZONTAL
            messageView.setTextColor(background)
            messageView.text = message
        }

        delay = if(intent.getIntExtra("com.calnozo.sudoku.Value2", 0) == 1) 2500L else 1500L

        findViewById<View>(R.id.root).setOnClickListener{
            timer.cancel()
            finish()
        }
    }
}
