/*
 * Hosts three full-size layers and routes puzzle data, error marks and touches to them.
 * setPuzzleStyle rebuilds the grid, loadPuzzle fills and shows it, and showHighlights styles the
 * overlay and shows the background frame. A cell's error state lives in its background: it is one
 * of two shared ColorDrawable instances, which getCellState reads back by comparison. The cell
 * grid's measured size fixes the size of the other layers and of the board itself. Touches need a
 * puzzle style already set on the grid, because onTouchEvent requires it to be non-null.
 */
package com.calnozo.sudoku.ui.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calnozo.sudoku.R;

import kotlin.jvm.internal.Intrinsics;

import app.ui.UiHelper;

import app.ui.board.BackgroundFrame;
import app.ui.board.BoardCell;
import app.ui.board.CellGroup;
import app.ui.board.CellParentHolder;
import app.ui.board.HighlightView;
import app.ui.board.PlainCellParent;

import app.util.MiscUtils;

import kotlin.ranges.IntRange;

import sudoku.game.BoardSize;
import sudoku.game.ThemePalette;

/*
 * Game board: a stack of a background frame, a selection overlay
 * and the cell grid, sized to the measured grid.
 */
public final class BoardGame extends FrameLayout implements CellParentHolder {
  public static final int NO_ERROR;
  public BoardGame.OnCellClickListener listener;
  public final BackgroundFrame highlights;
  public final PlainCellParent cellGrid;
  public final HighlightView selectionView;
  /**
   * These two instances are shared by every marked cell, so getCellState and the clearing pass in
   * setErrorHighlight can recognise an error by comparing against them.
   */
  public final ColorDrawable inconsistencyBackground;
  public final ColorDrawable inaccuracyBackground;

  static {
    NO_ERROR = 0;
  }

  public BoardGame(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    Context context = this.getContext();
    Intrinsics.checkNotNullExpressionValue(context, "context");
    this.highlights = new BackgroundFrame(context);
    context = this.getContext();
    Intrinsics.checkNotNullExpressionValue(context, "context");
    this.cellGrid = new PlainCellParent(context);
    context = this.getContext();
    Intrinsics.checkNotNullExpressionValue(context, "context");
    this.selectionView = new HighlightView(context);
    this.selectionView.setClickable(false);
    context = this.getContext();
    Intrinsics.checkNotNullExpressionValue(context, "context");
    Resources res = context.getResources();
    Intrinsics.checkNotNullExpressionValue(res, "ctx.resources");
    int color = UiHelper.INSTANCE.getColorCompat(res, R.color.inconsistencyBkgr);
    this.inconsistencyBackground = new ColorDrawable(color);
    context = this.getContext();
    Intrinsics.checkNotNullExpressionValue(context, "context");
    res = context.getResources();
    Intrinsics.checkNotNullExpressionValue(res, "ctx.resources");
    color = UiHelper.INSTANCE.getColorCompat(res, R.color.inaccuracyBkgr);
    this.inaccuracyBackground = new ColorDrawable(color);
    // -1 is MATCH_PARENT for both width and height, so every layer covers the whole board and is
    // centred.
    FrameLayout.LayoutParams matchParents = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
    // FrameLayout draws later children on top, so the cell grid sits above the selection overlay,
    // which sits above the background frame.
    View[] views = new View[]{this.highlights, this.selectionView, this.cellGrid};
    int count = views.length;

    for (int index = 0; index < count; ++index) {
      View item = views[index];
      item.setLayoutParams(matchParents);
      // Every layer starts hidden; loadPuzzle later shows the grid and showHighlights shows the
      // background frame.
      int visibility = View.INVISIBLE;
      item.setVisibility(visibility);
      this.addView(item);
    }

  }

  public final void showHighlights(ThemePalette palette, boolean cells) {
    HighlightView hv = this.selectionView;
    hv.getClass();
    Resources res = hv.getContext().getResources();
    Intrinsics.checkNotNullExpressionValue(res, "context.resources");
    // Colours are taken in this order: current cell, ring, then the two petal colours, which go to
    // the block, row and column colours below.
    int[] colors = new int[]{UiHelper.INSTANCE.getColorCompat(res, palette.selectCurrent), UiHelper.INSTANCE.getColorCompat(res, palette.selectRing), UiHelper.INSTANCE.getColorCompat(res, palette.selectPetal1), UiHelper.INSTANCE.getColorCompat(res, palette.selectPetal2)};
    hv.cellColor = colors[0];
    hv.blockColor = colors[1];
    hv.rowColor = colors[2];
    hv.columnColor = colors[3];

    hv.highlightRegions = cells;
    // With no stored index set the overlay redraws the current selection; otherwise it redraws the
    // stored indices with the new colours.
    if (hv.cellIndices == null) {
      hv.drawSelection();
    } else {
      hv.drawCellIndices();
    }

    this.highlights.applyStyle(palette);
    int visibility = View.VISIBLE;
    this.highlights.setVisibility(visibility);
  }

  public final void clearBackgrounds(int[] cellArr) {
    CellGroup grid = this.cellGrid;
    grid.getClass();

    // Only the listed cells are cleared; an empty array changes nothing.
    for (int loc : cellArr) {
      grid.getCell(loc).setBackground((Drawable)null);
    }

  }

  /**
   * Returns 2 for an inconsistency background, 3 for an inaccuracy background, and 1 for anything
   * else, including no background.
   */
  public final int getCellState(int loc) {
    Drawable d = this.cellGrid.getCell(loc).getBackground();
    int state;
    if (Intrinsics.areEqual(d, this.inconsistencyBackground)) {
      state = 2;
    } else if (Intrinsics.areEqual(d, this.inaccuracyBackground)) {
      state = 3;
    } else {
      state = 1;
    }

    return state;
  }

  public final void setCell(int loc, byte layer, short mask, boolean fulfilled) {
    BoardCell cell = this.cellGrid.getCell(loc);
    // A single set bit is a settled value: mask 0b100000 shows value 6. Any other mask is shown as
    // candidates.
    if (MiscUtils.bitCount(mask) == 1) {
      cell.setValue(MiscUtils.trailingZeroCount(mask), layer);
    } else {
      cell.setMask(mask);
    }

    // A fulfilled cell loses any error background, whatever value or mask it now shows.
    if (fulfilled) {
      cell.setBackground((Drawable)null);
    }

  }

  /**
   * errorType uses the same codes that getCellState returns: 2 marks with the inconsistency
   * background, 3 with the inaccuracy background, and any other non-zero code gives null, so the
   * listed cells are simply cleared.
   */
  public final void setErrorHighlight(int errorType, int[] cellArr) {
    if (errorType == 0) {
      throw new NullPointerException();
    }

    ColorDrawable drawable;
    switch (errorType - 1) {
      case 1:
        drawable = this.inconsistencyBackground;
        break;
      case 2:
        drawable = this.inaccuracyBackground;
        break;
      default:
        drawable = null;
    }

    // Before marking, this kind of error is removed from every cell in the style's cell range, so
    // afterwards only cellArr carries it; the other error kind is left in place.
    if (drawable != null) {
      CellGroup grid = this.cellGrid;
      grid.getClass();
      BoardSize puzzleStyle = grid.getPuzzleStyle();
      if (puzzleStyle != null) {
        IntRange range = puzzleStyle.cellOrder;
        if (range != null) {
          int first = range.getFirst();
          int last = range.getLast();
          if (first <= last) {
            // The range is inclusive, and testing i == last before incrementing ends the loop
            // without ever computing last + 1.
            for (int i = first; ; i++) {
              FrameLayout cell = grid.getCell(i);
              if (Intrinsics.areEqual(cell.getBackground(), drawable)) {
                cell.setBackground((Drawable)null);
              }
              if (i == last) {
                break;
              }
            }
          }
        }
      }
    }

    // A null cellArr leaves the board with the clearing pass only.
    if (cellArr != null) {
      CellGroup grid = this.cellGrid;
      grid.getClass();

      for (int loc : cellArr) {
        grid.getCell(loc).setBackground(drawable);
      }
    }
  }

  // Maps a touch-down to the cell under it and reports it, or null, to the listener.
  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    int i = 0;
    if (motionEvent != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      // Coordinates are made relative to the grid's top-left corner so they can be compared with
      // cell bounds.
      int x = (int)(motionEvent.getX() - (float)this.cellGrid.getLeft());
      int y = (int)(motionEvent.getY() - (float)this.cellGrid.getTop());
      PlainCellParent cp = this.cellGrid;
      boolean insideX = MiscUtils.createRange(0, cp.getWidth()).contains(x);
      Integer clicked = null;
      if (insideX && MiscUtils.createRange(0, cp.getHeight()).contains(y)) {
        BoardSize puzzleStyle = cp.getPuzzleStyle();
        Intrinsics.checkNotNull(puzzleStyle);
        // side is the number of cells per row; the scan walks the first row's cells 0..side-1 to
        // find the column under x.
        int count = puzzleStyle.side;
        if (count > 0) {
          while (true) {
            int next = i + 1;
            FrameLayout cell = cp.getCell(i);
            // x left of this cell's left edge means the touch fell in a gap between columns, so
            // the scan stops with no cell.
            if (x < cell.getRight()) {
              if (x < cell.getLeft()) {
                break;
              }

              // step down the column to the row under the touch, stopping at the last row
              while (y >= cell.getBottom() && i + count < cp.getChildCount()) {
                // Stepping by side moves one row down in row-major order. Example with side 9, a
                // touch in column 2, row 4: i goes 2, 11, 20, 29, 38 and stops at 38.
                i += count;
                cell = cp.getCell(i);
              }

              // Otherwise y lies in a gap above this cell, or below the last row, and no cell is reported.
              if (y >= cell.getTop() && y < cell.getBottom()) {
                clicked = i;
                break;
              }
            }

            if (next >= count) {
              break;
            }
            i = next;
          }
        }
      }

      BoardGame.OnCellClickListener l = this.listener;
      if (l != null) {
        l.onCellClick(clicked);
      }

      // Every ACTION_DOWN is consumed, even outside the grid, and the listener then gets null.
      return true;
    } else {
      return false;
    }
  }

  /**
   * Rebuilds the grid's cells for the new size; this must come before loadPuzzle and before any
   * touch.
   */
  public final void setPuzzleStyle(BoardSize puzzleStyle) {
    Intrinsics.checkNotNullParameter(puzzleStyle, "puzzleStyle");
    this.cellGrid.rebuildCells(puzzleStyle);
  }

  public final void loadPuzzle(short[] masks, byte[] values) {
    // Clearing first keeps error marks from an earlier puzzle off the new one.
    this.cellGrid.clearBackgrounds();
    this.cellGrid.updateCells(masks, values);
    int visibility = View.VISIBLE;
    this.cellGrid.setVisibility(visibility);
  }

  @Override
  public CellGroup getCellParent() {
    return this.cellGrid;
  }

  /**
   * The grid is measured against the parent's constraints, and its measured size is then imposed
   * as EXACTLY on the other two layers.
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    this.cellGrid.measure(widthMeasureSpec, heightMeasureSpec);
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(this.cellGrid.getMeasuredWidth()), MeasureSpec.EXACTLY);
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(this.cellGrid.getMeasuredHeight()), MeasureSpec.EXACTLY);
    this.highlights.measure(widthMeasureSpec, heightMeasureSpec);
    this.selectionView.measure(widthMeasureSpec, heightMeasureSpec);
    this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onSizeChanged(int w, int h, int oldW, int oldH) {
    // The parent is notified only when a dimension really changed.
    if (w != oldW || h != oldH) {
      super.onSizeChanged(w, h, oldW, oldH);
    }
  }

  public final void setOnCellClickListener(BoardGame.OnCellClickListener listener) {
    this.listener = listener;
  }

  public final void setSelectedLocation(Integer location) {
    this.selectionView.setSelectedLocation(location);
  }

  /**
   * onCellClick receives the row-major index of the touched cell, or null when the touch hit no
   * cell.
   */
  public interface OnCellClickListener {
    void onCellClick(Integer loc);
  }
}
