/*
 * Renders selection highlights for the board into a bitmap and shows it as this ImageView's image.
 * It works in one of two modes. drawSelection paints the selected cell and, optionally, its block,
 * row and column. drawCellIndices paints a given list of cells, with the selected one in its own
 * colour. Both find the board through a CellParentHolder parent, need a PlainCellParent there, and
 * shift cell bounds by this view's position relative to it. Each draw builds a fresh bitmap of the
 * view's current size, so nothing is drawn before the view has a size.
 */
package app.ui.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

import app.util.MiscUtils;

import sudoku.game.BoardSize;

import kotlin.Pair;

public final class HighlightView extends ImageView {
    /**
     * Index of the selected cell, or null for none; drawSelection hides the view when it is null.
     */
    public Integer selectedCell;
    /**
     * When non-null, size changes redraw these cells instead of the selection.
     */
    public int[] cellIndices;

    /**
     * Each colour passes through MiscUtils.withAlpha with 204 before drawing; rowColor also fills
     * the non-selected cells in drawCellIndices.
     */
    public int cellColor;
    public int blockColor;
    public int rowColor;
    public int columnColor;
    /**
     * Adds block, row and column fills under the selected cell in drawSelection.
     */
    public boolean highlightRegions;

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size needs a bitmap of that size, so the current mode is redrawn.
        if (this.cellIndices == null) {
            this.drawSelection();
        } else {
            this.drawCellIndices();
        }

    }

    public HighlightView(Context context) {
        super(context);
    }

    /**
     * Returns a new Rect shifted by the offsets and leaves the argument unchanged; for example,
     * (10,20,50,60) shifted by (5,-5) gives (15,15,55,55).
     */
    public static final Rect offsetRect(int xOffset, int yOffset, Rect rect) {
        return new Rect(rect.left + xOffset, rect.top + yOffset, rect.right + xOffset, rect.bottom + yOffset);
    }

    /**
     * Always redraws in selection mode, even when cellIndices is set.
     */
    public final void setSelectedLocation(Integer cellIndex) {
        this.selectedCell = cellIndex;
        this.drawSelection();
    }

    public final void drawCellIndices() {
        int width = this.getWidth();
        int height = this.getHeight();
        // At zero width or height the method returns without touching the image or the visibility.
        if (width > 0 && height > 0) {
            ViewParent parent = this.getParent();
            CellParentHolder cellParentHolder;
            if (parent instanceof CellParentHolder) {
                cellParentHolder = (CellParentHolder) parent;
            } else {
                cellParentHolder = null;
            }

            CellGroup boardView;
            if (cellParentHolder == null) {
                boardView = null;
            } else {
                boardView = cellParentHolder.getCellParent();
            }

            PlainCellParent cellParent = boardView instanceof PlainCellParent ? (PlainCellParent) boardView : null;
            int[] indices = this.cellIndices;
            if (cellParent != null && indices != null) {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                int selectedColor = MiscUtils.withAlpha(this.cellColor, 204);
                int otherColor = MiscUtils.withAlpha(this.rowColor, 204);

                Point position = MiscUtils.relativePos(this, cellParent);
                int xPos = position.x;
                int yPos = position.y;
                int count = indices.length;

                for (int i = 0; i < count; ++i) {
                    int cellIndex = indices[i];
                    Rect rect = cellParent.getCellBounds(cellIndex);
                    rect.left += xPos;
                    rect.right += xPos;
                    rect.top += yPos;
                    rect.bottom += yPos;

                    Integer selected = this.selectedCell;
                    // With a null selection, every listed cell is painted in otherColor.
                    paint.setColor(selected == null || cellIndex != selected.intValue() ? otherColor : selectedColor);
                    canvas.drawRect(rect, paint);
                }

                this.setImageBitmap(bitmap);
                // 0 is View.VISIBLE; the 4 below is View.INVISIBLE, used when there is no
                // PlainCellParent or no index list.
                this.setVisibility(0);
                return;
            }
            this.setVisibility(4);
        }
    }

    public final void drawSelection() {
        int width = this.getWidth();
        int height = this.getHeight();
        if (width > 0 && height > 0) {
            Integer selected = this.selectedCell;
            ViewParent parent = this.getParent();
            CellParentHolder cellParentHolder;
            if (parent instanceof CellParentHolder) {
                cellParentHolder = (CellParentHolder) parent;
            } else {
                cellParentHolder = null;
            }

            CellGroup boardView;
            if (cellParentHolder == null) {
                boardView = null;
            } else {
                boardView = cellParentHolder.getCellParent();
            }

            PlainCellParent cellParent = boardView instanceof PlainCellParent ? (PlainCellParent) boardView : null;
            Integer side = null;
            if (cellParent != null) {
                BoardSize puzzleStyle = cellParent.getPuzzleStyle();
                if (puzzleStyle != null) {
                    side = puzzleStyle.side;
                }
            }

            int visibility;
            // Drawing needs a PlainCellParent, a selected cell and a board side; otherwise the
            // view is made invisible.
            if (cellParent != null && selected != null && side != null) {
                Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Pair<Integer, Integer> rowAndColumn = MiscUtils.divideWithRemainder(selected, side);
                // The pair's first value is used as the row and its second value as the column of
                // the selected cell.
                int row = ((Number) rowAndColumn.getFirst()).intValue();
                int column = ((Number) rowAndColumn.getSecond()).intValue();
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);

                Point position = MiscUtils.relativePos(this, cellParent);
                int xPos = position.x;
                int yPos = position.y;

                if (this.highlightRegions) {
                    // Block containing the selected cell: side / 3 rows by 3 columns
                    BoardSize blockStyle = cellParent.getPuzzleStyle();
                    Intrinsics.checkNotNull(blockStyle);
                    int blockSide = blockStyle.side;
                    int blockRows = blockSide / 3;
                    // Block start is the row and column rounded down to a block edge. With side 9,
                    // blockRows is 3, so row 4 and column 5 give startR 3 and startC 3. The first
                    // cell is then 3*9+3=30 and the last is 5*9+5=50.
                    int startR = row - row % blockRows;
                    int startC = column - column % 3;
                    FrameLayout blockFirst = cellParent.getCell(startR * blockSide + startC);
                    FrameLayout blockLast = cellParent.getCell((startR + blockRows - 1) * blockSide + (startC + 3 - 1));
                    // The block rectangle spans from the first cell's top-left corner to the last
                    // cell's bottom-right corner, using the cells' own left, top, right and bottom
                    // before the offset.
                    Rect blockRect = offsetRect(xPos, yPos,
                            new Rect(blockFirst.getLeft(), blockFirst.getTop(), blockLast.getRight(), blockLast.getBottom()));
                    paint.setColor(MiscUtils.withAlpha(this.blockColor, 204));
                    canvas.drawRect(blockRect, paint);

                    // Row of the selected cell
                    BoardSize rowStyle = cellParent.getPuzzleStyle();
                    Intrinsics.checkNotNull(rowStyle);
                    int rowSide = rowStyle.side;
                    // Row cells run from row*side to row*side+side-1; for example, row 4 of a
                    // side-9 board gives cells 36 to 44.
                    int rowStart = row * rowSide;
                    FrameLayout rowFirst = cellParent.getCell(rowStart + 0);
                    FrameLayout rowLast = cellParent.getCell(rowSide - 1 + rowStart);
                    Rect rowRect = offsetRect(xPos, yPos,
                            new Rect(rowFirst.getLeft(), rowFirst.getTop(), rowLast.getRight(), rowLast.getBottom()));
                    paint.setColor(MiscUtils.withAlpha(this.rowColor, 204));
                    canvas.drawRect(rowRect, paint);

                    // Column of the selected cell
                    BoardSize columnStyle = cellParent.getPuzzleStyle();
                    Intrinsics.checkNotNull(columnStyle);
                    int columnSide = columnStyle.side;
                    // Column cells run from index column to (side-1)*side+column; for example,
                    // column 5 of a side-9 board gives 5 and 77.
                    FrameLayout columnFirst = cellParent.getCell(columnSide * 0 + column);
                    FrameLayout columnLast = cellParent.getCell((columnSide - 1) * columnSide + column);
                    Rect columnRect = offsetRect(xPos, yPos,
                            new Rect(columnFirst.getLeft(), columnFirst.getTop(), columnLast.getRight(), columnLast.getBottom()));
                    paint.setColor(MiscUtils.withAlpha(this.columnColor, 204));
                    canvas.drawRect(columnRect, paint);
                }

                // The selected cell is drawn last, so it lies over the block, row and column
                // fills.
                paint.setColor(MiscUtils.withAlpha(this.cellColor, 204));
                canvas.drawRect(offsetRect(xPos, yPos, cellParent.getCellBounds(selected.intValue())), paint);
                this.setImageBitmap(bitmap);
                visibility = 0;
            } else {
                visibility = 4;
            }
            this.setVisibility(visibility);
        }
    }

}
