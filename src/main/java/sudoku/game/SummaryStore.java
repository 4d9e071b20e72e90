/*
 * Keeps game statistics in an insertion-ordered map, along with three last-game values, and
 * persists them in Summary.dat. The constructor decrypts the file, gunzips it, checks an "SDSM"
 * prefix and parses the JSON, skipping malformed entries. save writes the same layers in reverse,
 * leaves out entries with no games, and returns false instead of throwing when it fails.
 */
package sudoku.game;

import android.content.Context;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import app.ui.UiHelper;

import billing.StreamCrypto;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Loads and saves game summaries per board size and difficulty.
 * */
public final class SummaryStore {

	// region Members

	public final Context context;
	/**
	 * Built from KEY during construction and used for both loading and saving.
	 */
	public final StreamCrypto cipher;

	/**
	 * Each key combines side and difficulty: side 9 with difficulty 3 is 9 | (3 << 8) = 777.
	 */
	public Map<Integer, SummaryStore.Summary> summaries;
	public long lastGameMillis;
	public int lastAverageValue;
	public long lastDate;

	// endregion
	// region Construction

	public SummaryStore(Context context) {
		this.context = context;

		cipher = new StreamCrypto(KEY, null);

		this.summaries = new LinkedHashMap<>();

		summaries.clear();

		try {
			InputStream fileStream = cipher.decrypt(
				context.openFileInput("Summary.dat")
			);
			InputStream decompressedStream = new GZIPInputStream(fileStream);

			byte[] data = UiHelper.INSTANCE.readStreamBytes(decompressedStream);
			decompressedStream.close();

			String signature = "SDSM";
			byte[] bytes = signature.getBytes(Charsets.UTF_8);
			Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
			byte[] array = bytes;
			int signatureLength = array.length;
			int dataLength = data.length;
			// Data that is too short or starts with other bytes stops the load; the handler below
			// only logs it, leaving the map empty.
			if ((dataLength < signatureLength) || !Arrays.equals(ArraysKt.copyOfRange(data, 0, signatureLength), array)) {
				throw new Exception("Invalid signature");
			}

			data = ArraysKt.copyOfRange(data, signatureLength, dataLength);

			String jsonString = new String(data, Charsets.UTF_8);
			JSONObject jsonObject = new JSONObject(jsonString);

			// A missing key reads as 0, the same values that save leaves out of the file.
			lastGameMillis = jsonObject.optLong("lrgm", 0L);
			lastAverageValue = jsonObject.optInt("lrav", 0);
			lastDate = jsonObject.optLong("lrdt", 0L);

			JSONArray jsonArray = jsonObject.optJSONArray("summary");

			if (jsonArray == null) {
				// An absent array is treated as having no entries.
				jsonArray = new JSONArray();
			}

			int count = jsonArray.length();
			if (count > 0) {
				int i = 0;
				do {
					try {
						JSONObject obj = jsonArray.optJSONObject(i);

						// getInt throws JSONException for a missing or non-numeric key, which
						// skips only this entry.
						int key = obj.getInt("key");

						Summary summary = new Summary();
						summary.games = obj.optInt("games");
						summary.solved = obj.optInt("solved");

						summary.averageDuration = obj.optLong("durAvg");
						// Missing minimums and dates default to Long.MAX_VALUE, the same as the
						// Summary field defaults.
						summary.leastDuration = obj.optLong("durLeast", Long.MAX_VALUE);
						summary.leastDate = obj.optLong("dateLeast", Long.MAX_VALUE);

						summary.lastSolvedDate = obj.optLong("dateSlvLast", Long.MAX_VALUE);

						// A repeated key replaces the earlier entry.
						summaries.put(key, summary);
					} catch (JSONException e) {
						// Skip the malformed entry
						Log.e("Lotus", "Summary read error: " + e.getLocalizedMessage());
					}
				} while (++i < count);
			}
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			// Other failures are only logged; entries already added before the failure stay in the
			// map.
			Log.e("Lotus", "Summary restore error: " + e.getLocalizedMessage());
		}
	}

	// endregion
	// region Methods

	public final SummaryStore.Summary getSummary(BoardSize lineCapacity, int difficulty) {
		// Builds the same side | difficulty << 8 key that the file stores, and returns null when
		// nothing is stored under it.
		Summary result = summaries.get(lineCapacity.side | (difficulty << 8));

		return result;
	}

	/**
	 * Saves the present summaries to the summary file.
	 * */
	public final boolean save() {
		try {
			JSONArray jsonArray = new JSONArray();

			Iterator<Map.Entry<Integer, SummaryStore.Summary>> iterator = summaries.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry<Integer, SummaryStore.Summary> entry = iterator.next();

				Summary entrySummary = entry.getValue();

				// Entries with zero or negative games are not written, so they are gone after the
				// next load.
				if (entrySummary.games <= 0) {
					continue;
				}

				JSONObject jsonObject = new JSONObject();

				jsonObject.put("key", entry.getKey().intValue());

				jsonObject.put("games", entrySummary.games);
				jsonObject.put("solved", entrySummary.solved);

				jsonObject.put("durAvg", entrySummary.averageDuration);
				jsonObject.put("durLeast", entrySummary.leastDuration);
				jsonObject.put("dateLeast", entrySummary.leastDate);

				jsonObject.put("dateSlvLast", entrySummary.lastSolvedDate);

				jsonArray.put(jsonObject);
			}

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("version", 1);
			jsonObject.put("appVersion", 40004);

			// Zero or negative values are left out, and the loader then reads them back as 0.
			if (lastGameMillis > 0L) {
				jsonObject.put("lrgm", lastGameMillis);
			}
			if (lastAverageValue > 0) {
				jsonObject.put("lrav", lastAverageValue);
			}
			if (lastDate > 0L) {
				jsonObject.put("lrdt", lastDate);
			}

			jsonObject.put("summary", jsonArray);

			OutputStream fileStream =
				cipher.encrypt(
					context.openFileOutput("Summary.dat", Context.MODE_PRIVATE)
			    );
			// Wraps the stream in the same order the constructor unwraps it: the cipher on the
			// file, then gzip inside it.
			OutputStream compressedStream = new GZIPOutputStream(fileStream);
			try {
				String signature = "SDSM";
				byte[] bytes = signature.getBytes(Charsets.UTF_8);
				Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
				compressedStream.write(bytes);
				String jsonString = jsonObject.toString();
				Intrinsics.checkNotNullExpressionValue(jsonString, "jsonObject.toString()");
				byte[] bytes2 = jsonString.getBytes(Charsets.UTF_8);
				Intrinsics.checkNotNullExpressionValue(bytes2, "(this as java.lang.String).getBytes(charset)");
				compressedStream.write(bytes2);
			} finally {
				// Closing writes the gzip trailer and closes the cipher and file streams, even
				// when a write has failed.
				compressedStream.close();
			}

			return true;
		} catch (Exception e) {
			// Any failure is logged and reported through the false result rather than thrown.
			Log.e("Lotus", "Summary save error: " + e.getLocalizedMessage());
			return false;
		}
	}

	// endregion
	// region Constants

	// Placeholder key (20 bytes)
	public static final byte[] KEY = new byte[20];

	/**
	 * Forty days: 40 × 86,400,000 = 3,456,000,000 ms.
	 */
	public static final long RETENTION_MILLIS =
		TimeUnit.DAYS.toMillis(40L);

	// endregion
	// region Nested Classes

	public static final class Summary {

		// region Members

		public int games;
		public int solved;

		public long averageDuration;
		/**
		 * Starts at Long.MAX_VALUE, the same value the loader uses when the key is missing.
		 */
		public long leastDuration = Long.MAX_VALUE;
		public long leastDate = Long.MAX_VALUE;

		public long lastSolvedDate = Long.MAX_VALUE;

		// endregion
	}

	// endregion
}
