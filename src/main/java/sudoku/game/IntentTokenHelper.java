package sudoku.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;

import com.calnozo.sudoku.R;

import kotlin.jvm.internal.Intrinsics;
import app.ui.UiHelper;

import random.XorWowRandom;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

/**
 * Colour resources for difficulties and layers, and tagging of intents with a
 * timestamp and a value derived from it.
 */
public final class IntentTokenHelper {

	// region Members

	public static final IntentTokenHelper INSTANCE = new IntentTokenHelper();

	public static final int[] difficultyColours = {
		R.color.difficulty1,
		R.color.difficulty2,
		R.color.difficulty3,
		R.color.difficulty4,
		R.color.difficulty5
	};
	public static final int difficultyCount = difficultyColours.length;
	/**
	 * 5 >> 1 = 2, the third of five difficulties, used as the default lastDifficulty.
	 */
	public static final int difficultyMidpoint = difficultyCount >> 1;

	public static final int[] layerColours = {
		R.color.layer0,
		R.color.layer1,
		R.color.layer2,
		R.color.layer3,
		R.color.layer4,
		R.color.layer5,
		R.color.solution
	};
	/**
	 * Solution is the last entry: solutionIndex = 6 and lastLayerIndex = 5.
	 */
	public static final int solutionIndex = layerColours.length - 1;
	public static final int lastLayerIndex = solutionIndex - 1;

	// endregion
	// region Methods

	/**
	 * Derives a value from the given timestamp using a generator seeded with it.
       */
	public final long mixTimestamp(long timestamp)
	{
		// Seeds with the low and high 32 bits of the timestamp, so equal timestamps always give
		// equal output.
		XorWowRandom rng = new XorWowRandom((int)timestamp, (int)(timestamp >> 32));

		// nextBits(4) gives 0 to 15, and the loop keeps the last of 1 to 16 nextLong values.
		int iterations = rng.nextBits(4);
		long result = timestamp;

		while (true)
		{
			result = rng.nextLong();
			if (iterations-- <= 0) break;
		}

		return result;
	}

	public final int[] getLayerColours(Resources resources) {
		int[] colours = layerColours;

		ArrayList<Integer> list = new ArrayList<>(colours.length);
		for (int colourId : colours) {
			list.add(UiHelper.INSTANCE.getColorCompat(resources, colourId));
		}

		return CollectionsKt.toIntArray(list);
	}

	/**
	 * Restricts the intent to this package and adds the current uptime and its derived value.
       */
	public final void addTimestampExtras(Context context, Intent intent) {
		Intrinsics.checkNotNullParameter(context, "context");

		// Restricts delivery to this app's own package.
		intent.setPackage(context.getPackageName());

		long timestamp = SystemClock.uptimeMillis();
		intent.putExtra("com.calnozo.sudoku.Value1" , timestamp);
		// Value2 is recomputed from Value1, so a receiver can check that the pair matches.
		intent.putExtra("com.calnozo.sudoku.Value2", mixTimestamp(timestamp));
	}

	// endregion
}
