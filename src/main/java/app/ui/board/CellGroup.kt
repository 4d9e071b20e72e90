package app.ui.board

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.util.MiscUtils
import com.calnozo.sudoku.R
import sudoku.game.BoardSize
import sudoku.game.IntentTokenHelper

/** UI components and logic related to game board views. */
open class CellGroup(context: Context?) : FrameLayout(context) {

  /** Predefined game mechanics. */
  var puzzleStyle: BoardSize? = null

  /** Width and height of board cell views. */
  var cellSize: Int? = null

  /** Colours and alphas of the value layers. */
  val layerColours = IntentTokenHelper.INSTANCE.getLayerColours(resources)
  /**
   * Same length as layerColours and fully opaque, so any valid layer index works for both arrays.
   */
  @JvmField
  val layerAlpha = FloatArray(layerColours.size) { 1f }

  /** Board element measurements in pixels. */
  val cellGap: Int
  val tileGap: Int
  var borderWidth: Int

  init {
    setClickable(false)
    cellGap = resources.getDimensionPixelOffset(R.dimen.distCells)
    tileGap = resources.getDimensionPixelOffset(R.dimen.distTiles)
    borderWidth = resources.getDimensionPixelSize(R.dimen.boardBorderWidth)
    val canvasPaint = Paint()
    canvasPaint.setStyle(Paint.Style.FILL)
  }

  /**
   * Creates game board cells using mechanics associated with the specified puzzle style.
   * @param topology Puzzle style to create the cells for.
   */
  fun rebuildCells(topology: BoardSize) {
    // Identity check: passing the same instance again keeps the existing cells.
    if (topology !== puzzleStyle) {
      puzzleStyle = topology

      // Clean existing board cells.
      removeAllViews()

      // Re-create cells based on the new puzzle mechanics.
      for (i in topology.cellOrder!!) {
        // One cell per cellOrder entry. cellOrder must not be null. onLayout and getCell expect
        // side * side children in row order.
        val cell = BoardCell(context)
        cell.setClickable(false)
        cell.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                    ViewGroup.LayoutParams.WRAP_CONTENT))
        super.addView(cell)
      }
      requestLayout()
    }
  }

  /**
   * Updates the board cells to show either a value or a bit mask.
   * @param mask Bit masks for each board cell.
   * @param values Layer indices for board cells; a negative index shows the mask instead of the value.
   */
  fun updateCells(mask: ShortArray, values: ByteArray) {
    // Does nothing until rebuildCells has set a style. mask and values must cover every index in
    // cellOrder.
    puzzleStyle?.cellOrder?.let { cellOrder ->
      // Fill the board with views representing the current round of play.
      for (i in cellOrder) {
        val cell = getCell(i)
        val cellMask = mask[i]
        val layer = values[i].toInt()
        // A single set bit with a non-negative layer shows its 1-based bit position as the digit, so
        // mask 0b100 shows 3. Any other mask lists its bits.
        when (MiscUtils.bitCount(cellMask)) {
          1 -> if (layer >= 0) cell.setValue(MiscUtils.trailingZeroCount(cellMask), layer) else cell.setMask(cellMask)
          else -> cell.setMask(cellMask)
        }
      }
    }
  }

  public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Use the mode specified by the layout to determine width and height limits.
    var limit: Int? = null
    run {
      val modeWidth = View.MeasureSpec.getMode(widthMeasureSpec)
      if (modeWidth != View.MeasureSpec.UNSPECIFIED) {
        limit = View.MeasureSpec.getSize(widthMeasureSpec)
      }
    }

    run {
      val modeHeight = View.MeasureSpec.getMode(heightMeasureSpec)
      if (modeHeight != View.MeasureSpec.UNSPECIFIED) {
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        // limit keeps the smaller of the two limits, and stays null when the width is UNSPECIFIED.
        limit = limit?.let { if (height < it) height else it }
      }
    }

    val boardLimit = limit
    val puzzleStyle = puzzleStyle
    if (boardLimit != null && puzzleStyle != null) {
      val size = puzzleStyle.side
      val columnBlocks = size / 3

      // The width is used to calculate an exact size for board cells.
      val borders = borderWidth * 2
      // With side 9, border 2, tileGap 4 and cellGap 1, gapsX = 4 + 2*4 + 6*1 = 18 and gapsY = 18.
      // A 300 px limit gives cells of (300 - 18) / 9 = 31 and a 297 px board.
      val blockGapsX = borders + (columnBlocks - 1) * tileGap
      val gapsX = blockGapsX + (size - columnBlocks) * cellGap
      // gapsX spaces side/3 column blocks of three. gapsY spaces three row blocks of side/3 rows,
      // matching onLayout.
      val gapsY = 2 * tileGap + borders + (size - 3) * cellGap
      val newSize = Math.min((boardLimit - gapsX) / size, (boardLimit - gapsY) / size)

      // Calculate cell dimensions that will fit within the allocated space.
      cellSize = newSize

      // Measure the child view of each cell.
      val cellSizeSpec = View.MeasureSpec.makeMeasureSpec(newSize, View.MeasureSpec.EXACTLY)
      // Every child is measured to exactly cellSize square.
      for (i in 0..childCount - 1) {
        getChildAt(i).measure(cellSizeSpec, cellSizeSpec)
      }

      // Inform the layout manager of the measurement results.
      val w = size * newSize
      setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(gapsX + w, View.MeasureSpec.EXACTLY),
                                                              View.MeasureSpec.makeMeasureSpec(gapsY + w, View.MeasureSpec.EXACTLY))
    } else {
      // Without a size limit or puzzle style, use the default measurement.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
  }

  public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val puzzleStyle = puzzleStyle
    val cellSize = cellSize

    // Skips layout until onMeasure has computed cellSize.
    if (puzzleStyle != null && cellSize != null) {
      val size = puzzleStyle.side
      val w = size / 3

      // Lay out board cells on a grid, row by row; columns are grouped by three, rows by size / 3.
      var i = 0
      var y = borderWidth
      for (r in 1..size) {
        val r2 = y + cellSize
        var x = borderWidth
        for (c in 1..size) {
          val c2 = x + cellSize
          getChildAt(i++).layout(x, y, c2, r2)
          // Columns break every 3 cells and rows every side/3, so side 6 gives 2 column blocks and
          // 3 row blocks.
          x = if (c % 3 == 0) c2 + tileGap else c2 + cellGap
        }
        y = if (r % w == 0) r2 + tileGap else r2 + cellGap
      }
    }
  }

  /**
   * Extracts a specified cell from the board layout.
   * @param index Cell index, where left-to-right and top-to-bottom give position [0..size*size).
   * @return Requested cell instance.
   */
  fun getCell(index: Int): BoardCell {
    // Throws for an index with no BoardCell child.
    return getChildAt(index) as BoardCell
  }

  /**
   * Calculates the rectangular bounds of a cell on the board.
   * @param cellIndex Cell index, where left-to-right and top-to-bottom give position [0..size*size).
   * @return Bounds of requested cell.
   */
  fun getCellBounds(cellIndex: Int): Rect {
    val cell = getCell(cellIndex)
    return Rect(cell.left, cell.top, cell.right, cell.bottom)
  }

}
