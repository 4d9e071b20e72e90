/*
 * Frame layout whose background is a radial gradient centred in the view. setColours sets its
 * colours, and the radius is rescaled to the view's size whenever that changes.
 */
package com.calnozo.sudoku.ui.misc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class GradientFrameLayout extends FrameLayout {

	public GradientFrameLayout(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		GradientDrawable gradient = new GradientDrawable();
		gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		gradient.setGradientCenter(0.5F, 0.5F);
		setBackground(gradient);
	}


	public void setColours(int startColour, int endColour) {
		Drawable drawable = getBackground();
		// Changes apply only while the background is still a GradientDrawable. Once another
		// background replaces it, this call does nothing.
		if (drawable instanceof GradientDrawable) {
			GradientDrawable gradient = (GradientDrawable) drawable;
			gradient.setColors(new int[]{startColour, endColour});
		}
	}


	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(getWidth(), getHeight(), oldw, oldh);

		if (getWidth() != oldw || getHeight() != oldh) {
			// The radius is 80% of the shorter side, so a 1000 by 600 view gets 480.
			float radius = Math.min(getWidth(), getHeight());

			Drawable drawable = getBackground();
			if (drawable instanceof GradientDrawable) {
				GradientDrawable gradient = (GradientDrawable) drawable;
				gradient.setGradientRadius(radius * 0.8f);
			}
		}
	}
}
