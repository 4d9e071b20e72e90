package app.asset;

import com.calnozo.sudoku.R;

/**
 * The four solving methods of the demo, each held as its code (1 to 4, in the order DemoThread
 * tries them): 1 single candidates, 2 hidden singles, 3 naked subsets, 4 a guess on a new layer
 * with backtracking. Index i of values() is method i + 1, as in DemoActivity's methodCounts.
 */
public final class SolutionMethods {
    private static final int[] METHODS = new int[] {1, 2, 3, 4};

    private SolutionMethods() {
    }

    /** All method codes, a fresh copy each call. */
    public static int[] values() {
        return METHODS.clone();
    }

    /** String resource with the method's name, shown after the pass number in the title. */
    public static int labelId(int method) {
        switch (method) {
            case 1: return R.string.methodTitle1;
            case 2: return R.string.methodTitle2;
            case 3: return R.string.methodTitle3;
            case 4: return R.string.methodTitle4;
            default: throw new IllegalArgumentException("method " + method);
        }
    }

    /** String resource with the method's short name, used in the count summary at the end. */
    public static int shortTitleId(int method) {
        switch (method) {
            case 1: return R.string.methodShort1;
            case 2: return R.string.methodShort2;
            case 3: return R.string.methodShort3;
            case 4: return R.string.methodShort4;
            default: throw new IllegalArgumentException("method " + method);
        }
    }

    /** What the method does, shown under the title while the method is at work. */
    public static String description(int method) {
        switch (method) {
            case 1: return "This cell has only one candidate left, so that digit goes here.";
            case 2: return "This digit fits nowhere else in the row, column or block, so it goes here.";
            case 3: return "These cells share as many candidates as there are cells, "
                    + "so those digits are struck from the other cells of the region.";
            case 4: return "No deduction is left, so a candidate is tried on a new layer.";
            default: throw new IllegalArgumentException("method " + method);
        }
    }

    /** Playback rate of the demo tone for the method: the further the method, the higher the tone. */
    public static Float scale(int method) {
        switch (method) {
            case 1: return 0.8f;
            case 2: return 1.0f;
            case 3: return 1.25f;
            case 4: return 1.5f;
            default: throw new IllegalArgumentException("method " + method);
        }
    }
}
