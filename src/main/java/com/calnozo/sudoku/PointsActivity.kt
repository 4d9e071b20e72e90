/*
 * Offers in-app products as buttons and starts a purchase when one is tapped. When the window
 * attaches, it asks the billing helper for the product list and inflates one button per product,
 * tagged with its index. One click listener serves both the buttons and the root view. A
 * non-negative tag starts a purchase, and the root's tag of -1 just closes the screen. applyColors
 * runs once in onCreate and again after the buttons are added, so new buttons pick up the theme.
 */
package com.calnozo.sudoku

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import billing.PurchaseFlow
import app.ui.UiHelper

class PointsActivity : Activity()
{
	private lateinit var messageView: TextView
	private lateinit var buttonBox: ViewGroup
	private lateinit var billingHelper: PurchaseFlow

	private val buttonClickListener = object : View.OnClickListener
	{
		override fun onClick(v: View)
		{
			// Views with a non-Int tag are ignored, and a tag of -1 skips the purchase and goes
			// straight to finish.
			val productId = v.tag as? Int ?: return
			if (productId >= 0) {
				// When the helper returns false, the activity stays open and no message is shown.
				if (!billingHelper.onActivityResult(this@PointsActivity, productId))
					return
				UiHelper.showMessageById(this@PointsActivity.applicationContext,
					R.string.startingPurchase)
			}
			finish()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_points)
		(findViewById(R.id.root) as ViewGroup).apply {
			// -1 marks taps outside the buttons as a request to close without buying.
			tag = -1
			setOnClickListener(buttonClickListener)
			messageView = findViewById(R.id.messageView) as TextView
			buttonBox = findViewById(R.id.button_box) as ViewGroup
		}
		billingHelper = (application as VersatileSudoku).billingHelper
		applyColors()
	}

	override fun onAttachedToWindow()
	{
		super.onAttachedToWindow()

		(application as VersatileSudoku).cancelToast()

		messageView.let { msgView ->
			msgView.setText(R.string.loadingProducts)
			msgView.visibility = View.VISIBLE

			// Product buttons were already added
			if (buttonBox.childCount > 0)
				return
			// The callback always hides the loading text first. An error message takes priority
			// over any products, and a null or empty list is reported as having no products.
			billingHelper.requestPermissions(this) { msg, products ->
				msgView.visibility = View.INVISIBLE
				when {
					msg != null ->
					{
						UiHelper.showToastMessage(this@PointsActivity,
							getString(R.string.errorProducts, msg), Toast.LENGTH_LONG)
					}
					products == null || products.size == 0 ->
					{
						UiHelper.showMessageById(this@PointsActivity,
							R.string.errorNoProducts, Toast.LENGTH_LONG)
					}
					else -> {
						// Insert product buttons
						val inflater = LayoutInflater.from(this@PointsActivity)
						val margin = resources.getDimensionPixelOffset(
							R.dimen.msgBkgrStrokeWidth)
						for (product in products.withIndex()) {
							// The list index is the tag, and the click handler passes it to the
							// billing helper as productId.
							val id = product.index
							(inflater.inflate(R.layout.points_button,
								buttonBox, false) as Button).apply {
								tag = id
								text = product.value
								// Only buttons after the first get a top margin, equal to the
								// stroke width, which spaces them apart without a gap above the
								// first one.
								if (id > 0) {
									val lp = LinearLayout.LayoutParams(
										layoutParams)
									lp.topMargin = margin
									layoutParams = lp
								}
								setOnClickListener(buttonClickListener)
								buttonBox.addView(this)
							}
						}
						// Called again because the buttons did not exist during the first call in
						// onCreate, and the box's parent is shown only once it has buttons.
						applyColors()
						(buttonBox.parent as View).visibility = View.VISIBLE
					}
				}
			}
		}
	}

	override fun onResume()
	{
		super.onResume()
		UiHelper.setImmersiveMode(this.window)
	}

	private fun applyColors()
	{
		(application as VersatileSudoku).settings.theme.let { pal ->
			val textColor = UiHelper.applyAlphaAndBrightness(pal
				.getAccentDark(resources), coeffB = 0.75f)
			val viewColor = UiHelper.applyAlphaAndBrightness(pal
				.getAccentLight(resources), 1.5f, 0.75f)
			val bkgrDrawable = GradientDrawable().apply {
				setStroke(
					resources.getDimensionPixelSize(
						R.dimen.msgBkgrStrokeWidth), textColor)
				setColor(UiHelper.applyAlphaAndBrightness(viewColor, coeffB = 0.8f))
			}
			messageView.apply {
				setTextColor(textColor)
				background = bkgrDrawable
			}
			(buttonBox.parent as View).setBackgroundColor(textColor)

			val count = buttonBox.childCount
			// Only Button children are styled, and the loop does nothing when no buttons have been
			// added yet.
			for (i in 0 until count)
				(buttonBox.getChildAt(i) as? Button)?.let { v ->
					v.setBackgroundColor(viewColor)
					v.setTextColor(textColor)
				}
		}
	}
}
