/*
 * Tests the summary screen and SummaryStore's file format. Summaries are keyed by the difficulty
 * index shifted left by 8 and OR'd with the board side. The screen renders one list row per
 * statistic and drops the best-time and date rows when nothing was solved. The screen test walks
 * through sizes and difficulties, clears one entry through the confirm dialog, and checks that
 * Back updates a stopped start screen only when the pick changed. The file test covers round trips
 * and how loading handles bad entries and a wrong prefix.
 */
package com.calnozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sudoku.game.BoardSize;
import sudoku.game.SummaryStore;

/** Summary screen (issue 6): statistics per size and difficulty, clear, Back's broadcast; SummaryStore's file rules. */
@RunWith(RobolectricTestRunner.class)
public class SummaryScreenTest {

	/**
	 * Builds a Summary. Durations are in seconds as the screen formats them, so 125 shows as 2:05.
	 */
	private static SummaryStore.Summary entry(int games, int solved, long avg, long least, long leastDate, long lastDate) {
		SummaryStore.Summary s = new SummaryStore.Summary();
		s.games = games; s.solved = solved; s.averageDuration = avg;
		s.leastDuration = least; s.leastDate = leastDate; s.lastSolvedDate = lastDate;
		return s;
	}

	/**
	 * Turns each adapter row into "title value" by inflating it with no recycled view, so rows can
	 * be compared as plain strings.
	 */
	private static List<String> rows(SummaryActivity a) {
		ListView list = a.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			rows.add(((TextView) v.findViewById(R.id.title)).getText() + " " + ((TextView) v.findViewById(R.id.value)).getText());
		}
		return rows;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void screenShowsClearsAndBroadcastsBack() throws Exception {
		VersatileSudoku app = (VersatileSudoku) RuntimeEnvironment.getApplication();
		long best = 1700000000000L, last = 1700100000000L;
		// (2 << 8) | 9 is 521: 9×9 at difficulty index 2, shown as difficulty 3. Its least
		// duration of 61 s is the best time 1:01.
		app.summary.summaries.put((2 << 8) | 9, entry(4, 3, 125, 61, best, last));
		// Key 6 is 6×6 at index 0 with no solves, and its least duration and dates are left at
		// Long.MAX_VALUE.
		app.summary.summaries.put(6, entry(3, 0, 200, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE));
		app.summary.summaries.put((1 << 8) | 6, entry(5, 5, 90, 80, best, last));
		assertTrue(app.summary.save());

		ActivityController<StartActivity> startController = Robolectric.buildActivity(StartActivity.class).setup();
		StartActivity start = startController.get();
		start.findViewById(R.id.summary_button).performClick();
		Intent intent = shadowOf(start).getNextStartedActivity();
		// The start screen is only stopped, not destroyed, so later checks can see it react to the
		// summary screen's Back.
		startController.pause().stop();
		ActivityController<SummaryActivity> controller = Robolectric.buildActivity(SummaryActivity.class, intent).setup();
		SummaryActivity summary = controller.get();
		View clear = summary.findViewById(R.id.clear_button);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		assertEquals("9\u00d79, difficulty 3", text(summary, R.id.style_diff_view));
		// 3 solved out of 4 is 75%, an average of 125 s is 2:05 and a best of 61 s is 1:01. Dates
		// use yyyy-MM-dd HH:mm in the default locale.
		assertEquals(Arrays.asList("Games played: 4", "Solved: 3 (75%)", "Average time: 2:05", "Best time: 1:01",
				"Best time set on: " + format.format(new Date(best)), "Last solved on: " + format.format(new Date(last))),
				rows(summary));
		assertTrue(clear.isEnabled());

		// The style button cycles to 6x6: nothing played at difficulty 3.
		summary.findViewById(R.id.puzzle_style_button).performClick();
		assertEquals("6\u00d76, difficulty 3", text(summary, R.id.style_diff_view));
		assertEquals(View.VISIBLE, summary.findViewById(R.id.nogames).getVisibility());
		assertEquals("No games played yet.", text(summary, R.id.nogames));
		assertEquals(View.INVISIBLE, summary.findViewById(R.id.list).getVisibility());
		assertFalse(clear.isEnabled());

		// The gauge picks difficulty 1: nothing solved, so no best time or dates; clear removes it.
		summary.findViewById(R.id.colour_gauge).findViewWithTag(0).performClick();
		// Only three rows appear: with no solves, the best time and both dates are left out, and
		// 200 s shows as 3:20.
		assertEquals(Arrays.asList("Games played: 3", "Solved: 0 (0%)", "Average time: 3:20"), rows(summary));
		assertTrue(clear.isEnabled());
		clear.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear the summary of 6\u00d76, difficulty 1?", shadowOf(dialog).getMessage().toString());
		// Confirming removes only key 6, leaving two entries in the saved file.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, summary.findViewById(R.id.nogames).getVisibility());
		assertFalse(clear.isEnabled());
		SummaryStore reloaded = new SummaryStore(app);
		assertEquals(2, reloaded.summaries.size());
		assertEquals(null, reloaded.getSummary(BoardSize.SMALL, 0));

		// Back from 6x6 difficulty 2 reaches the start screen: size, difficulty, title and micro summary.
		summary.findViewById(R.id.colour_gauge).findViewWithTag(1).performClick();
		summary.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(summary.isFinishing());
		// Difficulty 2 on 6×6 is key (1 << 8) | 6, the entry with 5 solved out of 5, so the
		// stopped start screen now shows 100%.
		assertEquals("6\u00d76, difficulty 2", text(start, R.id.style_diff_view));
		assertEquals("Games played: 5", text(start, R.id.games));
		assertEquals("Solved: 5 (100%)", text(start, R.id.solved));
		controller.pause().stop().destroy();

		// The start screen restarts its board animation; stop it with the screen.
		Field animator = StartActivity.class.getDeclaredField("animatorThread");
		animator.setAccessible(true);
		assertTrue(GameScreenTest.waitFor(() -> animatorOf(animator, start) != null));
		Thread thread = animatorOf(animator, start);
		// restart().resume() brings the stopped screen back to the foreground before summary is
		// tapped again.
		startController.restart().resume();
		start.findViewById(R.id.summary_button).performClick();
		intent = shadowOf(start).getNextStartedActivity();
		// The new summary intent carries the picked size and the 0-based difficulty 1.
		assertEquals(BoardSize.SMALL, intent.getSerializableExtra("com.calnozo.sudoku.Value1"));
		assertEquals(1, intent.getIntExtra("com.calnozo.sudoku.Value2", -1));
		startController.pause();
		assertTrue(GameScreenTest.waitFor(() -> !thread.isAlive()));
		startController.stop().destroy();

		// Back without a change broadcasts nothing.
		int broadcasts = shadowOf(app).getBroadcastIntents().size();
		controller = Robolectric.buildActivity(SummaryActivity.class, intent).setup();
		assertEquals("6\u00d76, difficulty 2", text(controller.get(), R.id.style_diff_view));
		controller.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
		controller.pause().stop().destroy();
	}

	private static Thread animatorOf(Field field, StartActivity start) {
		try {
			return (Thread) field.get(start);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static void writeRaw(Context context, String content) throws Exception {
		// Borrows the cipher of a SummaryStore instance so the gzip data is encrypted the same way
		// the store's loader reads it.
		OutputStream out = new GZIPOutputStream(new SummaryStore(context).cipher.encrypt(context.openFileOutput("Summary.dat", Context.MODE_PRIVATE)));
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void storeFileRules() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SummaryStore store = new SummaryStore(context);
		// (4 << 8) | 9 is 9×9 at index 4, read back below as getSummary(BoardSize.NORMAL, 4).
		store.summaries.put((4 << 8) | 9, entry(7, 2, 300, 250, 11L, 22L));
		// A zero-games entry, which save leaves out.
		store.summaries.put(6, entry(0, 0, 0, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE));
		store.lastGameMillis = 3;
		store.lastAverageValue = 40004;
		store.lastDate = 33L;
		assertTrue(store.save());

		// Round trip; the entry with no games is left out.
		SummaryStore loaded = new SummaryStore(context);
		assertEquals(1, loaded.summaries.size());
		SummaryStore.Summary s = loaded.getSummary(BoardSize.NORMAL, 4);
		assertEquals(Arrays.asList(7L, 2L, 300L, 250L, 11L, 22L),
				Arrays.asList((long) s.games, (long) s.solved, s.averageDuration, s.leastDuration, s.leastDate, s.lastSolvedDate));
		assertEquals(Arrays.asList(3L, 40004L, 33L), Arrays.asList(loaded.lastGameMillis, (long) loaded.lastAverageValue, loaded.lastDate));

		// A malformed entry is skipped, the others load.
		writeRaw(context, "SDSM{\"summary\":[{\"games\":2},{\"key\":265,\"games\":3,\"solved\":1}]}");
		loaded = new SummaryStore(context);
		assertEquals(1, loaded.summaries.size());
		assertEquals(3, loaded.getSummary(BoardSize.NORMAL, 1).games);

		// Without the SDSM prefix the file is ignored.
		writeRaw(context, "XXXX{\"lrgm\":4,\"summary\":[{\"key\":265,\"games\":3}]}");
		loaded = new SummaryStore(context);
		assertTrue(loaded.summaries.isEmpty());
		assertEquals(0L, loaded.lastGameMillis);
	}
}
