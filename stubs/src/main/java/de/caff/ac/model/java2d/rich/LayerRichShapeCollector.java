// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model.java2d.rich;

import de.caff.ac.db.AcLayer;
import de.caff.ac.db.LineStyle;

import java.util.LinkedHashMap;
import java.util.Map;

/** Groups the leaf shapes by their layer, the layers in the order they are first met. */
public class LayerRichShapeCollector implements RichShapeCollector {
    private final AcLayer defaultLayer;
    private final Map<String, RichShapeGroup> layerMapping = new LinkedHashMap<>();

    /** @param lineStyle the drawing's default line style; the stand-in draws every line continuous */
    public LayerRichShapeCollector(AcLayer defaultLayer, LineStyle lineStyle) {
        this.defaultLayer = defaultLayer;
    }

    @Override
    public void collect(RichGeneralPath leaf) {
        AcLayer layer = leaf.getLayer() != null ? leaf.getLayer() : defaultLayer;
        layerMapping.computeIfAbsent(layer.getName(), name -> new RichShapeGroup(false, layer)).addShape(leaf);
    }

    public Map<String, RichShapeGroup> getLayerMapping() {
        return layerMapping;
    }

    public String[] getLayerNames() {
        return layerMapping.keySet().toArray(new String[0]);
    }
}
