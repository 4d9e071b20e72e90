package app.ui.board

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import app.util.MiscUtils
import com.calnozo.sudoku.R

/** Layout of a single cell in the game board. */
class BoardCell(context: Context?) : FrameLayout(context) {

  /** Child views contained in each cell. */
  val valueView: TextView
  val maskView: TextView

  init {
    isClickable = false
    LayoutInflater.from(getContext()).inflate(R.layout.board_cell, this)
    valueView = findViewById<TextView>(R.id.value)
    maskView = findViewById<TextView>(R.id.mask)
  }

  /**
   * Configures the cell to display a bit mask.
   * @param emask Bit mask whose set bit positions are shown as digits.
   */
  fun setMask(emask: Short) {
    // A zero mask hides the mask view. The value view is hidden in every case.
    if (emask.toInt() != 0) {
      // List the positions of the set bits in ascending order.
      val xmask = MiscUtils.bitPositions(emask)
      val numerals: List<Byte>
      if (xmask.size > 1) {
        numerals = xmask.map { n -> n.toByte() }.toTypedArray().apply { if (size > 1) sort() }.asList()
      } else {
        when (xmask.size) {
          0 -> numerals = emptyList()
          1 -> numerals = listOf<Byte>(xmask[0].toByte())
          else -> numerals = xmask.map{ n -> n.toByte() }
        }
      }

      // Generate a grid of digits which represent the mask.
      val localGrid = 3
      var res = ""
      var col = 0
      // Digits wrap every three per line, so positions 1 to 5 give "123\n45".
      for (n in numerals) {
        if (col >= localGrid) {
          res += '\n'
          col = 0
        }
        res += n
        col++
      }
      maskView.text = res
      maskView.visibility = VISIBLE
    } else {
      maskView.visibility = INVISIBLE
    }
    valueView.visibility = INVISIBLE
  }

  /**
   * Configures the cell to display a value.
   * @param value Value digit.
   * @param device Layer index selecting the colour and alpha; negative values use layer 0.
  */
  fun setValue(value: Int, device: Int) {
    // Set the cell value.
    if (value > 0) {
      valueView.text = value.toString()
      val layer = Math.max(device, 0)
      // The cell must be a child of a CellGroup or this cast throws. The layer must be below
      // layerColours.size.
      val board = getParent() as CellGroup
      valueView.setTextColor(board.layerColours[layer])
      valueView.alpha = board.layerAlpha[layer]
      valueView.visibility = VISIBLE
    } else {
      valueView.visibility = INVISIBLE
    }
    maskView.visibility = INVISIBLE
  }
}
