// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model.java2d.rich;

import de.caff.ac.db.AcLayer;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/** Shapes drawn together: the drawing's root, or the shapes of one layer. */
public class RichShapeGroup extends AbstractBasicRichShape {
    private final ArrayList<RichShape> shapes = new ArrayList<>();
    private final AcLayer layer;

    public RichShapeGroup(boolean filled) {
        this(filled, null);
    }

    RichShapeGroup(boolean filled, AcLayer layer) {
        this.filled = filled;
        this.layer = layer;
    }

    /** The layer whose shapes this group holds, null for a group of several layers. */
    public AcLayer getLayer() {
        return layer;
    }

    public void addShape(RichShape shape) {
        shapes.add(shape);
        shapeChanged();
    }

    public Collection<RichShape> getShapes() {
        return shapes;
    }

    public void minimizeMemoryUsage() {
        shapes.trimToSize();
    }

    /** Draws the filled shapes. */
    public void drawFilled(ShapeDrawer drawer) {
        for (RichShape shape : shapes) {
            if (shape.isFilled()) {
                shape.draw(drawer);
            }
        }
    }

    /** Draws the shapes that are not filled. */
    public void drawStroked(ShapeDrawer drawer) {
        for (RichShape shape : shapes) {
            if (!shape.isFilled()) {
                shape.draw(drawer);
            }
        }
    }

    @Override
    protected void fill(ShapeDrawer drawer) {
        drawFilled(drawer);
    }

    @Override
    protected void stroke(ShapeDrawer drawer) {
        drawStroked(drawer);
    }

    /** The outlines of all its shapes in one path. */
    @Override
    protected Shape outline() {
        Path2D.Double outline = new Path2D.Double();
        for (RichShape shape : shapes) {
            outline.append(shape.getPathIterator(null), false);
        }
        return outline;
    }

    /** The union of its shapes' bounds. */
    @Override
    public Rectangle2D getBounds2D() {
        Rectangle2D bounds = null;
        for (RichShape shape : shapes) {
            bounds = bounds == null ? shape.getBounds2D() : bounds.createUnion(shape.getBounds2D());
        }
        return bounds == null ? new Rectangle2D.Double() : bounds;
    }

    @Override
    public RichShape createTransformedCopy(AffineTransform at) {
        RichShapeGroup copy = new RichShapeGroup(filled, layer);
        for (RichShape shape : shapes) {
            copy.addShape(shape.createTransformedCopy(at));
        }
        return copy;
    }

    @Override
    public void collectTo(RichShapeCollector collector) {
        for (RichShape shape : shapes) {
            shape.collectTo(collector);
        }
    }
}
