/*
 * Holds user settings and a points balance, and persists them in Settings.dat. The constructor
 * decrypts the file, gunzips it, checks a four-byte "SDST" prefix and reads the JSON fields; save
 * writes the same layers in reverse. Any value missing from the file keeps its field default.
 * addPoints changes the balance, then saves and broadcasts an intent tagged by IntentTokenHelper,
 * and undoes the change if either step throws an exception.
 */
package sudoku.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/***
 * Loads and saves application settings to a separate file.
 * */
public final class SettingsStore {

	// region Members

	// Placeholder key (24 bytes)
	public static final StreamCrypto CIPHER =
		new StreamCrypto(new byte[24], null);

	public static final BoardSize DEFAULT_DIFFICULTY = BoardSize.NORMAL;
	/**
	 * Fourteen days: 14 × 86,400,000 = 1,209,600,000 ms.
	 */
	public static final long TWO_WEEKS_MILLIS = TimeUnit.DAYS.toMillis(14);

	public boolean timeVisible = true;
	public boolean soundOn = true;
	public boolean startWithGrids = true;
	public boolean hiliteAdjacent = true;
	public int colourTheme;
	/**
	 * Written to the file as the side (6 or 9) and restored through BoardSize.companion.fromSide.
	 */
	public BoardSize lineCapacity = DEFAULT_DIFFICULTY;
	/**
	 * Five difficulty colours shifted right by one give index 2, the middle one.
	 */
	public int lastDifficulty = IntentTokenHelper.difficultyMidpoint;
	/**
	 * Stays zero unless the file supplies a value or a recent install receives
	 * PointsEvent.Initial.
	 */
	public int points;

	// region Nested Classes

	public enum PointsEvent {
		/**
		 * Each constant holds one or more point amounts; within this class only Initial's first
		 * amount is read.
		 */
		Initial(120), Win(5, 15, 40, 80, 120), Grids(-20, -8), Consistency(-12, -4), Accuracy(-45);

		// region Members

		public final int[] amounts;

		// endregion
		// region Construction

		private PointsEvent(int... amounts) {
			this.amounts = Arrays.copyOf(amounts, amounts.length);
		}

		// endregion
	}

	// endregion
	// region Members

	public final Context context;

	// endregion
	// region Construction

	public SettingsStore(Context context) {
		this.context = context;

		// Errors from the load, and any exception thrown while handling a missing file (such as
		// from getPackageInfo), reach the outer catch and are rethrown unchanged.
		try {
			try {
				// Reading goes from the file through decryption, then gzip; save stacks the same
				// layers, so the two must change together.
				InputStream fileStream =
					CIPHER.decrypt(
						context.openFileInput("Settings.dat")
					);

				InputStream decompressedStream = new GZIPInputStream(fileStream);

				byte[] data = UiHelper.INSTANCE.readStreamBytes(decompressedStream);
				decompressedStream.close();

				String signature = "SDST";
				byte[] bytes = signature.getBytes(Charsets.UTF_8);
				Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
				byte[] array = bytes;
				// The prefix is 4 UTF-8 bytes; data that is shorter, or that starts with other
				// bytes, is rejected before any slicing.
				int signatureLength = array.length;
				int dataLength = data.length;
				boolean isInvalidSignature =
					dataLength < signatureLength ||
					!Arrays.equals(ArraysKt.copyOfRange(data, 0, signatureLength), array);
				if (isInvalidSignature) {
					// Caught by the generic handler below, which only logs it, so every field
					// keeps its default.
					throw new Exception("Invalid signature");
				}

				// Drops the 4-byte prefix, leaving only the JSON text.
				data = ArraysKt.copyOfRange(data, signatureLength, dataLength);

				String jsonString = new String(data, Charsets.UTF_8);
				JSONObject jsonObject = new JSONObject(jsonString);

				timeVisible = jsonObject.optBoolean("timeVisible", timeVisible);
				soundOn = jsonObject.optBoolean("soundOn", soundOn);

				// These keys differ from the field names and must match the keys that save writes.
				startWithGrids = jsonObject.optBoolean("strtGrids", startWithGrids);
				hiliteAdjacent = jsonObject.optBoolean("hiliteAdj", hiliteAdjacent);
				colourTheme = jsonObject.optInt("colourTheme", colourTheme);
				// A missing key gives optInt's 0, which matches no side, so fromSide returns null
				// and the current size is kept.
				BoardSize boardSize =
					BoardSize.companion.fromSide(jsonObject.optInt("lineCapacity"));
				lineCapacity = (boardSize != null) ? boardSize : lineCapacity;
				lastDifficulty = jsonObject.optInt("lastDifficulty", lastDifficulty);

				points = jsonObject.optInt("points", points);
			} catch (FileNotFoundException notFound) {
				// No settings yet: installs younger than two weeks start with the initial points
				PackageInfo info = context.getPackageManager().getPackageInfo("com.calnozo.sudoku", 0);
				// Milliseconds since first install; a negative value fails the lower bound below.
				long elapsedSince = System.currentTimeMillis() - info.firstInstallTime;

				long after = 0L;
				long before = TWO_WEEKS_MILLIS;
				// Grants the initial points only when 0 ≤ elapsed < two weeks: five days after
				// install gives 120, while twenty days leaves points at 0.
				boolean isUpdate = (after <= elapsedSince) && (elapsedSince < before);
				if (isUpdate) {
					points = PointsEvent.Initial.amounts[0];
				}
			}
			catch (Exception e) {
				// Any other failure, such as a bad prefix, corrupt gzip data or malformed JSON, is
				// only logged, and the fields keep their defaults.
				Log.e("Lotus", "Settings restore error: " + e.getLocalizedMessage());
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// endregion
	// region Methods

	public final ThemePalette getTheme() {
	    int h = colourTheme;

		ThemePalette.ThemePaletteCompanion companion1 = ThemePalette.companion;
		ThemePalette.ThemePaletteCompanion companion2 = ThemePalette.companion;
		// Indexes VALUES directly, so colourTheme must lie between 0 and ThemePalette.COUNT - 1,
		// or the lookup throws ArrayIndexOutOfBoundsException.
		return ThemePalette.VALUES[h];
	}

	/**
	 * Saves the present settings to the settings file.
	 * */
	public final void save() {
		try {
			try {
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("version", 1);
				jsonObject.put("appVersion", 40004);
				jsonObject.put("timeVisible", timeVisible);

				jsonObject.put("soundOn", soundOn);

				jsonObject.put("strtGrids", startWithGrids);
				jsonObject.put("hiliteAdj", hiliteAdjacent);

				jsonObject.put("colourTheme", colourTheme);

				// Saved as the side number, the form the constructor passes to fromSide.
				jsonObject.put("lineCapacity", lineCapacity.side);
				jsonObject.put("lastDifficulty", lastDifficulty);

				jsonObject.put("points", points);

				// MODE_PRIVATE replaces any existing file, so every save writes the full set of
				// settings.
				OutputStream fileStream =
					CIPHER.encrypt(
						context.openFileOutput("Settings.dat", Context.MODE_PRIVATE)
					);
				OutputStream compressedStream = new GZIPOutputStream(fileStream);
				try {
					String signature = "SDST";
					byte[] bytes = signature.getBytes(Charsets.UTF_8);
					Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
					// The prefix goes inside the compressed data, where the constructor looks for
					// it after gunzipping.
					compressedStream.write(bytes);
					String jsonString = jsonObject.toString();
					Intrinsics.checkNotNullExpressionValue(jsonString, "jsonObject.toString()");
					byte[] bytes2 = jsonString.getBytes(Charsets.UTF_8);
					Intrinsics.checkNotNullExpressionValue(bytes2, "(this as java.lang.String).getBytes(charset)");
					compressedStream.write(bytes2);
				} finally {
					// Closing finishes the gzip data and closes the wrapped stream; without it the
					// file ends truncated. It runs after a failed write too.
					compressedStream.close();
				}
			} catch (Exception e) {
				Log.e("Lotus", "Settings save error: " + e.getLocalizedMessage());
				// Rethrown after logging so that addPoints can see the failure and restore the
				// previous total.
				throw e;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Adds the given number of points unless the total would become negative. The new
	 * total is saved and broadcast; if that fails, the old total is restored.
	 * */
	public final boolean addPoints(int n)
	{
		int sum = points + n;
		// A sum below zero, for example 10 + (-20), leaves points and the file unchanged and
		// returns false.
		boolean isSuccess = sum >= 0;
		if (isSuccess) {
			points = sum;

			try {
				save();

				Intent intent = new Intent("com.calnozo.sudoku.PointsChanged");
				IntentTokenHelper.INSTANCE.addTimestampExtras(context, intent);

				context.sendBroadcast(intent);
			} catch (Exception e) {
				// Subtracts n again to restore the earlier total, for example 115 back to 100
				// after adding 15.
				points -= n;
				isSuccess = false;
			}
		}

		return isSuccess;
	}

	public final float getSoundVolume() {
		// Sound has only two levels: full volume when on, silent when off.
		return soundOn ? 1.0F : 0.0F;
	}

	// Rethrows any throwable without declaring checked exceptions
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged; the return type
		// only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

	// endregion
}
