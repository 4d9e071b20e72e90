/*
 * Inflates a panel for entering a puzzle, holding a title, a single-digit mask selector and one
 * solve button. The host passes the grid to updateDigitCount, which rewrites the title, and passes
 * the selected digit to setDigit, which shows or hides the selector. Click and mask-change
 * listeners go straight through to the button and the selector.
 */
package com.calnozo.sudoku.ui.companions;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnozo.sudoku.R;
import com.calnozo.sudoku.ui.misc.MaskSelector;

import app.ui.UiHelper;

import kotlin.Pair;

import kotlin.collections.ArraysKt;

import app.util.MiscUtils;

public final class EnterPuzzleCompanion extends FrameLayout {
	/**
	 * Each pair links a button id to an action name for UiHelper.createCtrlButtons. Only the first
	 * created button is kept as solveButton, so this entry must stay first.
	 */
	public static final Pair<Integer, String>[] buttonActions =
			new Pair[] {
					new Pair<>(R.id.solved, "solve"),
			};



	public final TextView title;
	public final MaskSelector maskSelector;
	public final Button solveButton;


	@SuppressWarnings("WeakerAccess")
	public EnterPuzzleCompanion(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		Context context = getContext();
		LayoutInflater.from(context).inflate(R.layout.companion_enter_puzzle, this);

		title = findViewById(R.id.title);
		maskSelector = findViewById(R.id.mask_selector);

		maskSelector.setSingleDigit(true);
		solveButton = ArraysKt.first(UiHelper.INSTANCE.createCtrlButtons(context, buttonActions, /*root=*/this));
		solveButton.setText(R.string.ttlSolve);
	}


	public void updateDigitCount(byte[] digits) {
		// Counts the non-zero cells. An all-zero array gives the empty-puzzle string, while 17
		// filled cells pick the plural form for 17 and pass 17 as its argument.
		int dcount = MiscUtils.countNonZero(digits);
		Resources resources = getContext().getResources();

		title.setText(
				(dcount > 0)
						? resources.getQuantityString(R.plurals.puzzleDigitCount, dcount, dcount)
						: resources.getString(R.string.puzzleEmpty)
		);
	}


	public void setButtonClickListener(View.OnClickListener listener) {
		solveButton.setOnClickListener(listener);
	}


	// Set the currently selected digit
	public void setDigit(Byte digit) {
		// A null digit hides the selector with INVISIBLE, which keeps its layout space so the
		// panel does not shift.
		if (digit == null)
			maskSelector.setVisibility(View.INVISIBLE);
		else {
			maskSelector.setValue(digit);
			maskSelector.setVisibility(View.VISIBLE);
		}
	}


	public void setOnMaskChangeListener(MaskSelector.MaskChangeListener listener) {
		maskSelector.setOnMaskChangeListener(listener);
	}
}
