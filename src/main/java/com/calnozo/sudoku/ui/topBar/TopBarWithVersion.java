/*
 * Top bar whose version label shows the build's version name through the vers_format string. Its
 * date label shows a fixed timestamp formatted by UiHelper.formatDate.
 */
package com.calnozo.sudoku.ui.topBar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calnozo.sudoku.BuildConfig;
import com.calnozo.sudoku.R;

import app.views.PointsBarView;

import app.ui.UiHelper;

public final class TopBarWithVersion extends PointsBarView {

	public TopBarWithVersion(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		Resources resources = getContext().getResources();

		String text = resources.getString(R.string.vers_format, BuildConfig.VERSION_NAME);
		TextView versView = findViewById(R.id.version);
		versView.setText(text);

		TextView dateView = findViewById(R.id.date);
		// The timestamp is a constant, so the shown date does not change from run to run.
		CharSequence date = UiHelper.INSTANCE.formatDate(resources, 1647503057148L, false);
		dateView.setText(date);
	}


	@Override
	public int getLayoutId() {
		return R.layout.top_bar_vers;
	}
}
