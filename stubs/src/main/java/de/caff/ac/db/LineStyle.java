// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.db;

/** A line type scaled by the drawing's line type scale. The stand-in draws every line type continuous. */
public class LineStyle {
    private final String lineType;
    private final double scale;

    public LineStyle(String lineType, double scale) {
        this.lineType = lineType;
        this.scale = scale;
    }
}
