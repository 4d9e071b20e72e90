/*
 * Shows the end-of-game result panel: difficulty and solved labels, a summary view, and an again
 * button that fires the new-game action. The Outcome enum maps each result to a sound tone, a
 * colour resource and a title string by indexing three parallel arrays. Those arrays must keep the
 * same order as the enum's indices and have an entry for each index.
 */
package com.calnozo.sudoku.ui.companions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnozo.sudoku.R;
import com.calnozo.sudoku.ui.misc.SummaryView;

import billing.SoundEffects;

import kotlin.collections.ArraysKt;

import app.clicks.ActionClickListener;

import app.ui.UiHelper;

import kotlin.Pair;

public final class GameResultView extends FrameLayout {
	public enum Outcome {
		LOST(0), SOLVED(1), PERSONAL_BEST(2);


		public final SoundEffects.Tone result;
		public final int colour;
		public final int title;


		/**
		 * Reads all three arrays at the same index. For example, PERSONAL_BEST(2) takes the
		 * PersonalBest tone, colorSolved and the personalBest title.
		 */
		Outcome(int index) {
			this.result = outcomes[index];
			this.colour = outcomeColours[index];
			this.title  = outcomeTitles[index];
		}
	}

	public static final SoundEffects.Tone[] outcomes = new SoundEffects.Tone[]{
			SoundEffects.Tone.Lost,
			SoundEffects.Tone.Won,
			SoundEffects.Tone.PersonalBest,
	};

	public static final int[] outcomeColours = new int[]{
			R.color.colorNotSolved,
			R.color.colorSolved,
			R.color.colorSolved,
	};

	public static final int[] outcomeTitles = new int[]{
			R.string.puzzleNotSolved,
			R.string.puzzleSolved,
			R.string.personalBest,
	};


	// Button actions
	public static final Pair<Integer, String>[] buttonActions =
			new Pair[]{
					new Pair<>(R.id.again_button, "again"),
			};


	public final TextView difficultyView;
	public final TextView solvedView;
	public final SummaryView summaryView;
	public final Button againButton;


	public GameResultView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.game_result, /*root=*/this);
		difficultyView = rootView.findViewById(R.id.difficulty);
		solvedView = rootView.findViewById(R.id.is_solved);
		summaryView = rootView.findViewById(R.id.summary);

		// The sole entry in buttonActions yields the one button. It is wired here to
		// ACTION_NEW_GAME rather than to a listener set by the host.
		againButton = ArraysKt.first(UiHelper.INSTANCE.createCtrlButtons(getContext(), buttonActions, rootView));
		againButton.setOnClickListener(new ActionClickListener(this, ActionClickListener.ACTION_NEW_GAME));
	}
}
