/*
 * Gives overlay views such as BackgroundFrame and HighlightView the CellGroup to align with.
 */
package app.ui.board;

public interface CellParentHolder {
    CellGroup getCellParent();
}
