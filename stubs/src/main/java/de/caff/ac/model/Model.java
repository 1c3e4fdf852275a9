// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model;

import de.caff.ac.db.AcLayer;

/** The layers of a drawing, as the view sees them. */
public interface Model {
    AcLayer getDefaultLayer();

    AcLayer getLayer(String name);
}
