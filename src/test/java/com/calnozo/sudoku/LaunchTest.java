/*
 * Drives a cold start under Robolectric: it checks the application class, lets LaunchActivity run
 * for a second of looper time, then follows the intent it started into StartActivity. The start
 * screen's visible texts are gathered by a depth-first walk and printed. The title and every menu
 * button are then checked before the activity is taken down.
 */
package com.calnozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import kotlin.Pair;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a launcher does and prints what the start screen shows (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Appends the non-empty text of every visible TextView in depth-first pre-order. A view that
	 * is not VISIBLE is skipped together with its whole subtree, because the check returns before
	 * the recursion.
	 */
	static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) texts.add(text.toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), texts);
		}
	}

	@Test
	public void launchOpensStartScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof VersatileSudoku);
		LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
		// Advances the main looper's clock by one second and runs every task due by then, so
		// anything LaunchActivity posted with a delay up to that long has run before the finishing
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(launch.isFinishing());
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, next).setup();
		StartActivity start = controller.get();
		List<String> texts = new ArrayList<>();
		collectTexts(start.getWindow().getDecorView(), texts);
		System.out.println("Start screen shows: " + texts);

		TextView title = start.findViewById(R.id.style_diff_view);
		// A fresh run shows the default pick, 9×9 at difficulty 3.
		assertEquals("9\u00d79, difficulty 3", title.getText().toString());
		for (Pair<Integer, String> button : StartActivity.Companion.getMenuButtons()) {
			assertTrue(start.findViewById(button.getFirst()).hasOnClickListeners());
		}
		for (int id : new int[] {R.id.game_button, R.id.demo_button, R.id.help_button, R.id.summary_button, R.id.more_games_button}) {
			assertTrue(start.findViewById(id).hasOnClickListeners());
		}
		controller.pause().stop().destroy();
	}
}
