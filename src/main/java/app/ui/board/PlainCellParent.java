/*
 * A CellGroup whose clearBackgrounds removes the background drawable from each cell, taking one
 * cell per child index from 0 to getChildCount()-1; with no children it does nothing.
 */
package app.ui.board;

import android.content.Context;

public final class PlainCellParent extends CellGroup {
    public PlainCellParent(Context context) {
        super(context);
    }

    public final void clearBackgrounds() {
        int childCount = this.getChildCount();
        if (childCount > 0) {
            int next = 0;

            do {
                int index = next++;
                this.getCell(index).setBackground(null);
            } while (next < childCount);

        }
    }
}
