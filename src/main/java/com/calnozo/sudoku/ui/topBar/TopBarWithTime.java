/*
 * Top bar that shows an elapsed-time clock driven by a java.util.Timer. startTimer and stopTimer
 * act only when the timer is absent or present, respectively, and return whether they did
 * anything. The optional stopWatch supplies the elapsed time: it is restarted on start and paused
 * on stop. Each tick reads the time on the timer thread and posts the display update to the view's
 * UI thread.
 */
package com.calnozo.sudoku.ui.topBar;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calnozo.sudoku.R;

import java.util.Timer;
import java.util.TimerTask;

import app.game.PuzzleState;

import app.views.PointsBarView;

import app.ui.UiHelper;

public final class TopBarWithTime extends PointsBarView {
	public static final int initialOffset = 0;

	public final TextView timeView;

	public PuzzleState stopWatch;
	public Timer timer;


	@SuppressWarnings("WeakerAccess")
	public TopBarWithTime(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		timeView = findViewById(R.id.timeView);
	}


	@Override
	public int getLayoutId() {
		return R.layout.top_bar_time;
	}



	public int getTimeViewVisibility() {
		return timeView.getVisibility();
	}


	public void setTimeViewVisibility(int value) {
		timeView.setVisibility(value);
	}


	public boolean startTimer() {
		if (timer == null) {
			timer = new Timer();

			if (stopWatch != null)
				stopWatch.startTime = SystemClock.uptimeMillis();

			long initTime = (stopWatch == null) ? initialOffset : stopWatch.getElapsedTime();
			showTime(initTime);

			//noinspection DataFlowIssue
			timer.schedule(new TickTask(this), 0L, 955L);
			return true;
		}

		return false;
	}


	public boolean stopTimer() {
		if (timer != null) {
			//noinspection DataFlowIssue
			timer.cancel();
			if (stopWatch != null)
				stopWatch.pauseTimer();
			timer = null;
			return true;
		}

		return false;
	}


	public void showTime(long milliSecs) {
		// Rounds to the nearest second, so 1499 ms shows as 1 s and 1500 ms as 2 s.
		CharSequence text = UiHelper.INSTANCE.formatDuration((milliSecs+500)/1000);
		timeView.setText(text);
	}


	public static final class TickTask extends TimerTask {
		public final TopBarWithTime owner;


		public TickTask(TopBarWithTime owner) {
			this.owner = owner;
		}


		@Override
		public void run() {
			final var topBar = owner;
			PuzzleState stopWatch = topBar.stopWatch;
			long time = (stopWatch == null) ? initialOffset : stopWatch.getElapsedTime();
			// Negative times are skipped, leaving the last shown value on screen.
			if (time >= 0)
				topBar.timeView.post(() -> topBar.showTime(time));
		}
	}
}
