// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model.java2d.rich;

import de.caff.ac.db.AcLayer;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;

/** A leaf: the outline of one entity, with its colour, filling and layer. */
public class RichGeneralPath extends AbstractBasicRichShape {
    private final Path2D path;
    private final AcLayer layer;

    RichGeneralPath(Shape shape, Color color, boolean filled, AcLayer layer) {
        this.path = new Path2D.Double(shape);
        this.color = color;
        this.filled = filled;
        this.layer = layer;
    }

    public AcLayer getLayer() {
        return layer;
    }

    @Override
    protected Shape outline() {
        return path;
    }

    @Override
    public RichShape createTransformedCopy(AffineTransform at) {
        return new RichGeneralPath(path.createTransformedShape(at), color, filled, layer);
    }

    @Override
    public void collectTo(RichShapeCollector collector) {
        collector.collect(this);
    }
}
