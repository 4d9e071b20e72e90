/*
 * Defines two board sizes, each with a side length, an int array and clue bounds. The constructor
 * derives the cell count, a cell index range, a mask and a label from the side. The companion maps
 * a stored side back to a size.
 */
package sudoku.game;

import kotlin.jvm.internal.Intrinsics;
import app.game.BoardLayout;
import app.util.MiscUtils;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import java.util.Arrays;

public enum BoardSize {

	SMALL(6, new int[] { 18, 15, 13, 11,  5}, 6, 15),
	NORMAL(9, new int[] { 34, 32, 30, 28, 20}, 19, 40);

	public static final BoardSizeCompanion companion = new BoardSizeCompanion(null);

	public static final class BoardSizeCompanion {

		/**
		 * Returns the constant whose side equals the argument, or null for a null argument or an
		 * unmatched side such as 7.
		 */
		public final BoardSize fromSide(Integer side) {
			if (side != null) {
				int value = side;

				for (BoardSize size : BoardSize.values()) {
					boolean isCompatible = size.side == value;
					if (isCompatible) {
						return size;
					}
				}
			}

			return null;
		}

		public BoardSizeCompanion(MiscUtils marker) {
		}
	}

	// region Members

	public final int side;
	public final BoardLayout coordinator;
	public final IntRange cellOrder;
	public final int cellCount;
	public final int[] lineCapacities;
	public final String label;
	public final int minClues;
	public final int maxClues;
	public short fullMask;

	// endregion
	// region Construction

	BoardSize(int side, int[] lineCapacities, int minClues, int maxClues) {
		this.side = side;
		this.lineCapacities = lineCapacities;
		this.minClues = minClues;
		this.maxClues = maxClues;

		cellCount = side * side;
		cellOrder = RangesKt.until(0, cellCount);
		// Sets the low side bits: 6 gives 0x3F (63) and 9 gives 0x1FF (511), which fits in a
		// short.
		fullMask = (short)((1 << side) - 1);

		// Reuses the single argument for both numbers, giving "6×6" or "9×9".
		String formatted = String.format("%1$d\u00d7%1$d", Arrays.copyOf(new Object[]{ side }, 1));
		Intrinsics.checkNotNullExpressionValue(formatted, "java.lang.String.format(format, *args)");
		label = formatted;
		// Receives this constant after every other field has been assigned.
		coordinator = new BoardLayout(this);
	}

	// endregion
	// region Methods

	public final BoardSize next() {
		BoardSize[] values = values();
		// Wraps past the last constant: NORMAL.next() is SMALL and SMALL.next() is NORMAL.
		int i = (ordinal() + 1) % values.length;
		return values[i];
	}

	// endregion
}
