// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.view;

import de.caff.ac.db.AcLayer;
import de.caff.ac.db.Layer;
import de.caff.ac.model.Model;

import java.util.ArrayList;
import java.util.List;

/** Shows or hides the layers of a model and tells its listeners. */
public class SimpleLayerVisibilityManager implements LayerVisibilityManager {
    private final Model model;
    private final List<LayerVisibilityChangeListener> listeners = new ArrayList<>();

    public SimpleLayerVisibilityManager(Model model) {
        this.model = model;
    }

    public void addLayerVisibilityChangeListener(LayerVisibilityChangeListener listener) {
        listeners.add(listener);
    }

    public void setLayerVisibility(String layerName, Layer.Visibility visibility) {
        AcLayer layer = model.getLayer(layerName);
        if (layer != null) {
            layer.setVisible(visibility == Layer.Visibility.OnFrozen);
            for (LayerVisibilityChangeListener listener : listeners) {
                listener.layerVisibilityChanged(this, layer, layerName, layer.isVisible());
            }
        }
    }
}
