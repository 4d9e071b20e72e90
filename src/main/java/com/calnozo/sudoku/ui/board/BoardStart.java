/*
 * A lighter board with two stacked full-size layers: a background frame under a cell grid, with no
 * touch handling or error marking. setPuzzleStyle hides the grid while its cells are rebuilt and
 * shows the background. loadPuzzle then fills the cells and reveals the grid, so the grid stays
 * hidden between a style change and the next load. The grid's measured size sets the size of the
 * background and of the board.
 */
package com.calnozo.sudoku.ui.board;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

import app.ui.board.BackgroundFrame;
import app.ui.board.CellGroup;
import app.ui.board.CellParentHolder;

import sudoku.game.BoardSize;

public final class BoardStart extends FrameLayout implements CellParentHolder {
  public final BackgroundFrame background;
  public final CellGroup cellGrid;

  /**
   * Writes the weight into the grid's per-layer alpha array; layer must index that array or an
   * ArrayIndexOutOfBoundsException follows.
   */
  public final void setWeight(int layer, float weight) {
    this.cellGrid.layerAlpha[layer] = weight;
  }

  public BoardStart(Context ctx, AttributeSet attrs) {
    super(ctx, attrs);
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    Context context = this.getContext();
    Intrinsics.checkNotNullExpressionValue(context, "context");
    this.background = new BackgroundFrame(context);
    context = this.getContext();
    Intrinsics.checkNotNullExpressionValue(context, "context");
    this.cellGrid = new CellGroup(context);
    FrameLayout.LayoutParams matchParents = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
    // The grid is added second, so it is drawn above the background.
    FrameLayout[] layouts = new FrameLayout[]{this.background, this.cellGrid};
    int count = layouts.length;

    for(int index = 0; index < count; ++index) {
      FrameLayout item = layouts[index];
      item.setLayoutParams(matchParents);
      int visibility = View.INVISIBLE;
      item.setVisibility(visibility);
      this.addView(item);
    }

  }

  public final void setPuzzleStyle(BoardSize puzzleStyle) {
    Intrinsics.checkNotNullParameter(puzzleStyle, "puzzleStyle");
    // The grid is hidden first so a half-rebuilt grid is never shown.
    this.cellGrid.setVisibility(View.INVISIBLE);
    this.cellGrid.rebuildCells(puzzleStyle);
    this.background.setVisibility(View.VISIBLE);
  }

  public final void loadPuzzle(short[] masks, byte[] layers) {
    Intrinsics.checkNotNullParameter(masks, "masks");
    Intrinsics.checkNotNullParameter(layers, "layers");
    this.cellGrid.updateCells(masks, layers);
    int visibility = View.VISIBLE;
    this.cellGrid.setVisibility(visibility);
  }

  @Override
  public CellGroup getCellParent() {
    return this.cellGrid;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    this.cellGrid.measure(widthMeasureSpec, heightMeasureSpec);
    // The grid's measured size becomes an EXACTLY spec for the background layer.
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(this.cellGrid.getMeasuredWidth()), MeasureSpec.EXACTLY);
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(this.cellGrid.getMeasuredHeight()), MeasureSpec.EXACTLY);
    this.background.measure(widthMeasureSpec, heightMeasureSpec);
    this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
  }
}
