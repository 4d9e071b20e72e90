/*
 * Maps purchase outcome codes 1 to 4 to message string resources and to zero-based positions.
 */
package billing;

import com.calnozo.sudoku.R;

public final class PurchaseUtils {
    public static final int[] responseCodes = new int[] {1, 2, 3, 4};

    /**
     * throw null raises NullPointerException, so 0 is rejected; for example, 3 gives 2.
     */
    public static int toZeroBased(int value) {
        if (value == 0) {
            throw null;
        } else {
            return value - 1;
        }
    }

    /**
     * Returns the first count codes, for example {1, 2} for 2; a count above 4 makes arraycopy
     * throw.
     */
    public static int[] copyPrefix(int count) {
        int[] result = new int[count];
        System.arraycopy(responseCodes, 0, result, 0, count);
        return result;
    }

    /**
     * Values outside 1 to 4 throw NullPointerException.
     */
    public static int getResponseMessageId(int value) {
        if (value == 1) {
            return R.string.purchaseSuccess;
        } else if (value == 2) {
            return R.string.purchasePending;
        } else if (value == 3) {
            return R.string.purchaseCancelled;
        } else if (value == 4) {
            return R.string.purchaseFailed;
        } else {
            throw null;
        }
    }
}
