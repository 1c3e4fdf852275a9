// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.view;

import de.caff.ac.db.AcLayer;

/** Told when a layer is shown or hidden. */
public interface LayerVisibilityChangeListener {
    void layerVisibilityChanged(LayerVisibilityManager manager, AcLayer layer, String layerName, boolean visible);

    void resetLayers(LayerVisibilityManager manager);
}
