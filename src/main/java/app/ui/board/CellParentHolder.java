package app.ui.board;

public interface CellParentHolder {
    BoardView getCellParent();
}
