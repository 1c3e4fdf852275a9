// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model;

import de.caff.ac.Drawing;
import de.caff.ac.db.AcLayer;

/** The model of a drawing read from its file; its default layer is "0". */
public class MinimalisticModel implements Model {
    private final Drawing drawing;

    public MinimalisticModel(Drawing drawing) {
        this.drawing = drawing;
    }

    @Override
    public AcLayer getDefaultLayer() {
        return drawing.getLayer("0");
    }

    @Override
    public AcLayer getLayer(String name) {
        return drawing.getLayer(name);
    }
}
