/*
 * Tests the points screen and the purchase flow by scripting the billing client that the
 * application's billing helper holds, then watching which activities the application starts.
 * Messages reach the user through ToastActivity intents, so waitFor drains the started intents
 * into one list and polls it; the list keeps growing across calls within a test. The tests cover a
 * load failure with no products, two product buttons that start a purchase, and crediting points
 * exactly once per token. That crediting is checked both when a purchase is reported live and when
 * it is found among owned purchases as the start screen starts.
 */
package com.calnozo.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.b_2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Points screen and purchases through the billing stand-in (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class PointsScreenTest {
	private VersatileSudoku app;
	private b_2 bc;
	/** Texts of the started ToastActivity intents and class names of other started activities. */
	private final List<String> started = new ArrayList<>();

	@Before
	public void setUp() {
		app = (VersatileSudoku) RuntimeEnvironment.getApplication();
		// The helper's client is cast to b_2 so the tests can feed it connections, products and
		// purchases through its test methods.
		bc = (b_2) ((billing.BillingHelper) app.billingHelper).billingClient;
	}

	/** Idles the main looper and collects started activities until one shows text (at most 5 s). */
	private boolean waitFor(String text) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Drains every intent started since the last call. A ToastActivity entry is stored by
			// its text extra, or as the string "null" if that extra is absent, and any other entry
			// by its class name.
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				String name = intent.getComponent().getClassName();
				started.add(name.equals(ToastActivity.class.getName())
						? String.valueOf(intent.getCharSequenceExtra("com.calnozo.sudoku.Value1")) : name);
			}
			// Matches against everything collected so far, including what earlier calls collected,
			// so a message already seen makes this return true at once.
			if (started.contains(text)) return true;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < deadline);
		return false;
	}

	private PointsActivity openPointsScreen() {
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		start.get().findViewById(R.id.more_points_button).performClick();
		Intent next = shadowOf(start.get()).getNextStartedActivity();
		start.pause().stop().destroy();
		assertEquals(PointsActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(PointsActivity.class, next).setup().get();
	}

	private void addProducts() {
		bc.testConnect();
		// points2 is added first, yet the test below expects the 10-points button first, so the
		// screen does not keep insertion order.
		bc.testAddProduct("points2", "25 points", "$1.99");
		bc.testAddProduct("points1", "10 points", "$0.99");
	}

	@Test
	public void bareStandInShowsErrorAndTapOutsideCloses() throws Exception {
		PointsActivity points = openPointsScreen();
		TextView message = points.findViewById(R.id.messageView);
		assertEquals(points.getString(R.string.loadingProducts), message.getText().toString());
		// No Play Store: billing unavailable (3)
		assertTrue(waitFor("Could not load the offers (error 3)."));
		assertEquals(0, ((ViewGroup) points.findViewById(R.id.button_box)).getChildCount());
		points.findViewById(R.id.root).performClick();
		assertTrue(points.isFinishing());
	}

	@Test
	public void productButtonsShowPointsAndPriceAndStartPurchase() throws Exception {
		addProducts();
		PointsActivity points = openPointsScreen();
		ViewGroup box = points.findViewById(R.id.button_box);
		assertEquals(2, box.getChildCount());
		assertEquals("10 points for $0.99", ((Button) box.getChildAt(0)).getText().toString());
		assertEquals("25 points for $1.99", ((Button) box.getChildAt(1)).getText().toString());
		assertEquals(View.VISIBLE, ((View) box.getParent()).getVisibility());

		// Tapping the second button, 25 points, announces the purchase, hands over to
		// ProxyBillingActivity and closes the points screen.
		box.getChildAt(1).performClick();
		assertTrue(waitFor("Starting the purchase…"));
		assertTrue(started.contains(ProxyBillingActivity.class.getName()));
		assertTrue(points.isFinishing());
	}

	@Test
	public void purchaseFoundAtStartInFreshRunIsCreditedOnce() throws Exception {
		bc.testConnect();
		bc.testAddProduct("points2", "25 points", "$1.99");
		// An owned, non-pending purchase that exists before StartActivity is created; starting
		// that screen must credit it and consume it.
		bc.testAddOwnedPurchase("points2", "tokOld", false);
		int before = app.getSettings().points;
		Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
		assertTrue(waitFor("Purchase completed.\n25 points added."));
		assertEquals(before + 25, app.getSettings().points);
		assertTrue(bc.testOwned.isEmpty());

		// The list is cleared because waitFor would otherwise match the first message. A second
		// start must neither show that message nor add points.
		started.clear();
		Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
		assertFalse(waitFor("Purchase completed.\n25 points added."));
		assertEquals(before + 25, app.getSettings().points);
	}

	@Test
	public void purchasesCreditPointsOnceAndReportOtherOutcomes() throws Exception {
		addProducts();
		openPointsScreen().finish();
		int before = app.getSettings().points;

		// Reports take a response code first: 0 credits the product's points, 1 reports a cancel,
		// and 6 reports a failure with that code, as the messages below show.
		bc.testReportPurchase(0, "points2", "tokA", false);
		assertTrue(waitFor("Purchase completed.\n25 points added."));
		assertEquals(before + 25, app.getSettings().points);
		assertTrue(bc.testOwned.isEmpty());

		// The same token again is ignored; a pending purchase is reported and credits nothing
		bc.testReportPurchase(0, "points2", "tokA", false);
		bc.testReportPurchase(0, "points1", "tokB", true);
		assertTrue(waitFor("Purchase of 10 points is pending."));
		bc.testReportPurchase(1, null, null, false);
		assertTrue(waitFor("Purchase cancelled."));
		bc.testReportPurchase(6, "points1", "tokC", false);
		assertTrue(waitFor("Purchase of 10 points failed (code 6)."));
		assertEquals(before + 25, app.getSettings().points);
		// There is only one completion message although tokA was reported twice, and the cancelled
		// and failed reports left the total at before + 25.
		assertEquals(1, started.stream().filter(s -> s.startsWith("Purchase completed")).count());

		// On start the owned purchases are queried: the purchased one is consumed and credited,
		// the pending one (still owned) stays silent
		bc.testAddOwnedPurchase("points1", "tokD", false);
		Robolectric.buildActivity(StartActivity.class).setup().pause().stop().destroy();
		assertTrue(waitFor("Purchase completed.\n10 points added."));
		// before + 35 is the 25 from tokA plus the 10 from tokD.
		assertEquals(before + 35, app.getSettings().points);
		assertTrue(bc.testOwned.stream().noneMatch(p -> p.a().equals("tokD")));
		assertEquals(1, started.stream().filter(s -> s.contains("pending")).count());

		// Application end closes the connection
		app.onTerminate();
		assertFalse(bc.a());
	}
}
