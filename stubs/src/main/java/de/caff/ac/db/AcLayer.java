// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.db;

/** A layer of the LAYER table: its name, colour index and whether it is shown. */
public class AcLayer implements Layer {
    private final String name;
    private final short colorIndex;
    private boolean visible;

    public AcLayer(String name, short colorIndex, boolean visible) {
        this.name = name;
        this.colorIndex = colorIndex;
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public short getColorIndex() {
        return colorIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
