/*
 * Robolectric tests of the information screens: MoreGamesActivity's list and the image and web
 * pages it opens, ImageViewActivity, WebViewActivity with the help page, its JavaScript mail hook
 * and back navigation, and ToastActivity, the message box that closes after its delay or on a tap.
 * Started activities are read from the shadow's queue of started intents, and next skips any
 * message boxes queued ahead of the one wanted.
 */
package com.calnozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.UiHelper;
import com.calnozo.sudoku.ui.topBar.TopBarWithText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import sudoku.game.ThemePalette;

/** More games list, image view, help page and message box (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
	/**
	 * Start of every store page address in the list; the app's package name follows it.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=";

	/** The next started activity of the given class, skipping the message boxes started before it. */
	static Intent next(Activity from, Class<?> type) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
			assertNotNull("no " + type.getSimpleName() + " started", intent);
		} while (!intent.getComponent().getClassName().equals(type.getName()));
		return intent;
	}

	static ThemePalette theme(Activity a) {
		// The theme comes from the app's settings, and the list rows take its light accent as
		// their background.
		return ((VersatileSudoku) a.getApplication()).getSettings().getTheme();
	}

	@Test
	public void moreGamesListsFiveGamesAndOpensImageAndStorePages() {
		MoreGamesActivity a = Robolectric.setupActivity(MoreGamesActivity.class);
		ListView list = a.findViewById(R.id.list);
		// For each of the five rows the test checks the title, the shared mask text, a non-empty
		// description and a preview bitmap. The preview then opens the image page and the row
		// opens the store page.
		assertEquals(5, list.getAdapter().getCount());
		int[] titles = {R.string.ttl_lotus, R.string.ttl_dodo, R.string.ttl_ks, R.string.ttl_fhp, R.string.ttl_luv};
		String[] packages = {"lotus", "dodo", "kingsolo", "fhp", "lineup"};
		String[] images = {"pv_lotus", "pv_dodo", "pv_ks", "pv_fhp", "pv_luv"};
		int light = theme(a).getAccentLight(a.getResources());
		for (int i = 0; i < 5; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(light, ((ColorDrawable) row.getBackground()).getColor());
			assertEquals(a.getString(titles[i]), ((TextView) row.findViewById(R.id.title)).getText().toString());
			assertEquals(a.getString(R.string.mto_lotus), ((TextView) row.findViewById(R.id.mask)).getText().toString());
			assertFalse(((TextView) row.findViewById(R.id.description)).getText().toString().trim().isEmpty());
			ImageView preview = row.findViewById(R.id.ptgm_img);
			assertNotNull("preview " + i, ((BitmapDrawable) preview.getDrawable()).getBitmap());

			preview.performClick();
			Intent image = next(a, ImageViewActivity.class);
			assertEquals(a.getString(titles[i]), image.getStringExtra("com.calnozo.sudoku.WebTitle"));
			assertEquals(images[i], image.getStringExtra("com.calnozo.sudoku.Value1"));
			// The fifth image lives under data, and the others under img.
			assertEquals(i == 4 ? "data" : "img", image.getStringExtra("com.calnozo.sudoku.Value2"));

			// A row click opens the web view on the store page of its package.
			list.performItemClick(row, i, i);
			Intent web = next(a, WebViewActivity.class);
			assertEquals(a.getString(titles[i]), web.getStringExtra("com.calnozo.sudoku.WebTitle"));
			assertEquals(STORE + "com.calnozo." + packages[i], web.getStringExtra("com.calnozo.sudoku.Value1"));
		}
		TextView link = a.findViewById(R.id.link);
		assertEquals(a.getString(R.string.pvFullAppList), link.getText().toString());
		((View) link.getParent()).performClick();
		assertEquals("https://play.google.com/store/apps/developer?id=calnozo",
				next(a, WebViewActivity.class).getStringExtra("com.calnozo.sudoku.Value1"));
	}

	@Test
	public void imageViewShowsGivenImageUnderTitle() {
		// The page is built once with the img folder and once with no folder extra. Either way it
		// shows a bitmap over a tinted background bitmap.
		for (String folder : new String[] {"img", null}) {
			Intent intent = new Intent().putExtra("com.calnozo.sudoku.WebTitle", "Game")
					.putExtra("com.calnozo.sudoku.Value1", folder == null ? "pv_luv" : "pv_dodo");
			if (folder != null) intent.putExtra("com.calnozo.sudoku.Value2", folder);
			ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
			assertEquals("Game", ((TopBarWithText) a.findViewById(R.id.topBar)).textView.getText().toString());
			ImageView page = a.findViewById(R.id.page);
			assertNotNull(((BitmapDrawable) page.getDrawable()).getBitmap());
			BitmapDrawable bg = (BitmapDrawable) ((View) page.getParent()).getBackground();
			assertNotNull(bg.getBitmap());
			assertNotNull(bg.getColorFilter());
		}
	}

	@Test
	public void webViewLoadsAddressOrHelpPageAndMailsMe() {
		Intent url = new Intent().putExtra("com.calnozo.sudoku.WebTitle", "Store")
				.putExtra("com.calnozo.sudoku.Value1", STORE + "x");
		// With an address in Value1, the page loads it under the given title.
		WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, url).setup().get();
		assertEquals("Store", ((TopBarWithText) w.findViewById(R.id.topBar)).textView.getText().toString());
		assertEquals(STORE + "x", shadowOf((WebView) w.findViewById(R.id.page)).getLastLoadedUrl());

		// Without extras the help page is loaded as data with an asset base URL and JavaScript on.
		// The activity itself is bound as Me, which the page's Me.mailMe() calls.
		WebViewActivity a = Robolectric.setupActivity(WebViewActivity.class);
		WebView page = a.findViewById(R.id.page);
		ShadowWebView web = shadowOf(page);
		assertEquals(a.getString(R.string.helpPageText),
				((TopBarWithText) a.findViewById(R.id.topBar)).textView.getText().toString());
		assertEquals("file:///android_asset/help/help.html", web.getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Me.mailMe()"));
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertSame(a, web.getJavascriptInterface("Me"));

		// mailMe starts a SENDTO intent on mailto: that carries the subject.
		a.mailMe();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals(a.getString(R.string.emailSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// With activity checks on, an intent that no activity handles fails to start, so the
		// second mailMe ends in a message box with the failure text.
		shadowOf(a.getApplication()).checkActivities(true);
		a.mailMe();
		String shown = next(a, ToastActivity.class).getCharSequenceExtra("com.calnozo.sudoku.Value1").toString();
		assertTrue(shown, shown.startsWith(a.getString(R.string.emailFailed, "").trim()));

		web.pushEntryToHistory("file:///android_asset/help/help.html");
		web.pushEntryToHistory("file:///android_asset/help/other.html");
		// The first back goes back in the page history without finishing, and the second back
		// finishes the screen.
		a.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		// On a wider screen, only the stylesheet name changes in the loaded page.
		String phone = web.getLastLoadDataWithBaseURL().data;
		assertTrue(phone, phone.contains("style.css") && !phone.contains("styleTablet.css"));
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
		WebViewActivity tablet = Robolectric.setupActivity(WebViewActivity.class);
		String data = shadowOf((WebView) tablet.findViewById(R.id.page)).getLastLoadDataWithBaseURL().data;
		assertEquals(phone.replace("style.css", "styleTablet.css"), data);
	}

	/** Milliseconds from before the box is set up (not less than its delay) and from after (not more) until it closes. */
	static long[] closeTimes(Intent intent, boolean tap) throws InterruptedException {
		// start is taken before setup and shown after it, so end - start is at least the delay and
		// end - shown at most the delay. The wait gives up after six seconds.
		long start = System.currentTimeMillis();
		ToastActivity t = Robolectric.buildActivity(ToastActivity.class, intent).setup().get();
		long shown = System.currentTimeMillis();
		if (tap) t.findViewById(R.id.root).performClick();
		while (!t.isFinishing() && System.currentTimeMillis() - start < 6000) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(t.isFinishing());
		long end = System.currentTimeMillis();
		return new long[] {end - start, end - shown};
	}

	@Test
	public void messageBoxShowsMessageAndClosesAfterItsDelayOrOnTap() throws InterruptedException {
		Activity a = Robolectric.setupActivity(ImageViewActivity.class);
		// The message box starts as ToastActivity, and its two-line text is aligned to the start.
		UiHelper.INSTANCE.showToastMessage(a, "two\nlines", Toast.LENGTH_SHORT, true);
		Intent shortMsg = next(a, ToastActivity.class);
		ToastActivity t = Robolectric.buildActivity(ToastActivity.class, shortMsg).setup().get();
		TextView text = t.findViewById(R.id.messageView);
		assertEquals("two\nlines", text.getText().toString());
		assertEquals(Gravity.START, text.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);

		long[] shortTimes = closeTimes(shortMsg, false);
		// A short box closes no sooner than 1500 ms after setup and within 2300 ms of showing. A
		// tap closes it in under 1500 ms, and a long box takes at least 2500 ms.
		assertTrue("closed after " + shortTimes[0] + "/" + shortTimes[1], shortTimes[0] >= 1500 && shortTimes[1] < 2300);
		assertTrue(closeTimes(shortMsg, true)[1] < 1500);
		UiHelper.INSTANCE.showToastMessage(a, "one line", Toast.LENGTH_LONG, true);
		long longTime = closeTimes(next(a, ToastActivity.class), false)[0];
		assertTrue("closed after " + longTime, longTime >= 2500);
	}
}
