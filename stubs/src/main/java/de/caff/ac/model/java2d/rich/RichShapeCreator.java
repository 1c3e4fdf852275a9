// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model.java2d.rich;

import de.caff.ac.db.AcLayer;

import java.awt.Color;
import java.awt.Shape;

/** Makes the rich shapes of converted entities. */
public class RichShapeCreator {

    public RichShape create(Shape shape, Color color, boolean filled, AcLayer layer) {
        return new RichGeneralPath(shape, color, filled, layer);
    }
}
