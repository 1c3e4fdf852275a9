// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac;

import de.caff.ac.db.AcLayer;

import java.awt.Color;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A drawing as read from its file: header variables, layers, entities and the reader's messages. */
public class Drawing {

    /** One entity of the ENTITIES section, its outline in drawing coordinates (y pointing up). */
    public record Entity(int type, AcLayer layer, Color color, Shape shape, boolean filled) {
    }

    final Map<String, String> header = new HashMap<>();
    final Map<String, AcLayer> layers = new LinkedHashMap<>();
    final List<Entity> entities = new ArrayList<>();
    final List<AcReporter.Message> messages = new ArrayList<>();

    Drawing() {
        layer("0");
    }

    public List<AcReporter.Message> getMessages() {
        return messages;
    }

    public String getDefaultLineType() {
        return header.getOrDefault("$CELTYPE", "BYLAYER");
    }

    public double getGlobalLtScale() {
        return Double.parseDouble(header.getOrDefault("$LTSCALE", "1"));
    }

    public AcLayer getLayer(String name) {
        return layers.get(name);
    }

    public List<Entity> getEntities() {
        return entities;
    }

    /** The layer of this name; one that the LAYER table lacks is made with colour 7. */
    AcLayer layer(String name) {
        return layers.computeIfAbsent(name, n -> new AcLayer(n, (short) 7, true));
    }
}
