/*
 * Paints a board's cells as filled rectangles over a solid background, in this frame's own
 * coordinates. On each draw it finds the CellGroup through a parent that implements
 * CellParentHolder and reads the cell range from its BoardSize. It then fills each cell's bounds,
 * shifted by this frame's position relative to the group. applyStyle sets both colours from a
 * ThemePalette and asks for a redraw.
 */
package app.ui.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewParent;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

import app.util.MiscUtils;

import app.ui.UiHelper;

import kotlin.ranges.IntRange;

import sudoku.game.BoardSize;

import sudoku.game.ThemePalette;

public final class BackgroundFrame extends FrameLayout {
    /**
     * Fill paint used by every onDraw; its colour is set only in applyStyle, so cells are drawn
     * with the default paint colour until a palette is applied.
     */
    public final Paint paint = new Paint();

    public BackgroundFrame(Context context) {
        super(context);
        this.paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        ViewParent parent = this.getParent();
        CellParentHolder holder;
        if (parent instanceof CellParentHolder) {
            holder = (CellParentHolder) parent;
        } else {
            holder = null;
        }

        // With no CellParentHolder parent, no group, no style or no cell range, only the
        // background colour shows.
        CellGroup cellParentView = holder == null ? null : holder.getCellParent();
        if (cellParentView != null) {
            BoardSize puzzleStyle = cellParentView.getPuzzleStyle();
            IntRange cellOrder = puzzleStyle == null ? null : puzzleStyle.cellOrder;
            if (cellOrder != null) {
                Point position = MiscUtils.relativePos(this, cellParentView);
                int x = position.x;
                int y = position.y;
                int index = cellOrder.getFirst();

                // Fill every cell of the region, shifted into this view's coordinates
                for (int lastCell = cellOrder.getLast(); index <= lastCell; ++index) {
                    Rect rect = cellParentView.getCellBounds(index);
                    rect.offset(x, y);
                    canvas.drawRect(rect, this.paint);
                    // Breaking at the last index before ++index stops the counter from wrapping
                    // when the range ends at Integer.MAX_VALUE; an empty range, where first is
                    // greater than last, skips the loop.
                    if (index == lastCell) {
                        break;
                    }
                }
            }
        }
    }

    public final void applyStyle(ThemePalette themePalette) {
        Resources resources = this.getContext().getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "resources");
        // The background colour is painted under whatever onDraw fills, so it shows only outside
        // the cell rectangles.
        this.setBackgroundColor(themePalette.getAccentDark(resources));
        this.paint.setColor(UiHelper.INSTANCE.applyAlphaAndBrightness(themePalette.getAccentLight(resources), 1.2F, 0.8F));
        this.invalidate();
    }

}
