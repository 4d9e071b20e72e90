/*
 * Top bar showing one text view from the top_bar_text layout. The text can be set from a character
 * sequence or from a string resource id.
 */
package com.calnozo.sudoku.ui.topBar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calnozo.sudoku.R;

import app.views.CustomView;

public final class TopBarWithText extends CustomView {
	public final TextView textView;


	public TopBarWithText(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		textView = findViewById(R.id.text);
	}


	@Override
	public int getLayoutId() {
		return R.layout.top_bar_text;
	}


	public void setText(CharSequence text) {
		textView.setText(text);
	}


	public void setText(int resid) {
		textView.setText(resid);
	}
}
