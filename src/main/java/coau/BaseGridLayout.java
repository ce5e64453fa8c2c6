package coau;

/**
 * Column grid settings: columnCount columns across totalWidth, with outer padding and inner
 * spacing. widthSpan and heightSpan are counts of cells, or -2 to wrap the content. measure()
 * computes cellSize and the measured size.
 */
public abstract class BaseGridLayout {

    public int columnCount;

    public int totalWidth;

    public int padding;

    public int spacing;

    public int widthSpan;

    public int heightSpan;

    public float cellSize;

    /**
     * Returns the width of one cell.
     *
     * @return cell width in px
     */
    public abstract int getCellWidth();

    /**
     * Returns the measured width.
     *
     * @return width in px
     */
    public abstract int getWidth();

    /**
     * Returns the measured height.
     *
     * @return height in px
     */
    public abstract int getHeight();

    /**
     * Computes the cell size and the measured size from the settings.
     */
    public abstract void measure();
}
