// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model.java2d;

import de.caff.ac.Drawing;
import de.caff.ac.model.java2d.rich.RichShape;
import de.caff.ac.model.java2d.rich.RichShapeCreator;
import de.caff.ac.model.java2d.rich.RichShapeGroup;

import java.awt.geom.AffineTransform;
import java.util.HashSet;
import java.util.Set;

/** Converts the entities of a drawing into rich shapes under one root group, in Java2D's y-down coordinates. */
public class ShapeConverter {
    private final RichShapeCreator creator;
    private final Set<Integer> skippedTypes = new HashSet<>();
    private RichShapeGroup root;

    public ShapeConverter(RichShapeCreator creator) {
        this.creator = creator;
    }

    /** @param type one of {@code AcConverter}'s entity types */
    public void setConvertedType(int type, boolean converted) {
        if (converted) {
            skippedTypes.remove(type);
        } else {
            skippedTypes.add(type);
        }
    }

    public void convert(Drawing drawing) {
        AffineTransform flip = AffineTransform.getScaleInstance(1, -1);
        root = new RichShapeGroup(false);
        for (Drawing.Entity entity : drawing.getEntities()) {
            if (!skippedTypes.contains(entity.type())) {
                root.addShape(creator.create(flip.createTransformedShape(entity.shape()), entity.color(), entity.filled(), entity.layer()));
            }
        }
    }

    public RichShape getRoot() {
        return root;
    }
}
