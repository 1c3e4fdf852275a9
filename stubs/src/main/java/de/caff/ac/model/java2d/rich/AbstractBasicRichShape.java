// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model.java2d.rich;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/** A rich shape whose {@link Shape} methods answer for its outline. */
public abstract class AbstractBasicRichShape implements RichShape {
    protected Color color;
    protected boolean filled;
    private final List<AbstractBasicRichShape> shapeChangeListeners = new ArrayList<>();

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public boolean isFilled() {
        return filled;
    }

    /** Takes colour and filling from the other shape. */
    protected void borrowSettings(RichShape other) {
        color = other.getColor();
        filled = other.isFilled();
    }

    public void addShapeChangeListener(AbstractBasicRichShape listener) {
        shapeChangeListeners.add(listener);
    }

    /** Tells the listeners that this shape changed, and so they did. */
    protected void shapeChanged() {
        for (AbstractBasicRichShape listener : shapeChangeListeners) {
            listener.shapeChanged();
        }
    }

    @Override
    public void draw(ShapeDrawer drawer) {
        if (isVisible()) {
            fill(drawer);
            stroke(drawer);
        }
    }

    protected void fill(ShapeDrawer drawer) {
        if (isFilled()) {
            drawer.fill(this);
        }
    }

    protected void stroke(ShapeDrawer drawer) {
        if (!isFilled()) {
            drawer.stroke(this);
        }
    }

    protected void fill(Graphics2D g) {
        fill(new SimpleGraphicsShapeDrawer(g));
    }

    protected void stroke(Graphics2D g) {
        stroke(new SimpleGraphicsShapeDrawer(g));
    }

    /** The outline that the {@link Shape} methods answer for; empty unless a subclass has one. */
    protected Shape outline() {
        return new Path2D.Double();
    }

    @Override
    public Rectangle getBounds() {
        return getBounds2D().getBounds();
    }

    @Override
    public Rectangle2D getBounds2D() {
        return outline().getBounds2D();
    }

    @Override
    public boolean contains(double x, double y) {
        return outline().contains(x, y);
    }

    @Override
    public boolean contains(Point2D p) {
        return outline().contains(p);
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return outline().intersects(x, y, w, h);
    }

    @Override
    public boolean intersects(Rectangle2D r) {
        return outline().intersects(r);
    }

    @Override
    public boolean contains(double x, double y, double w, double h) {
        return outline().contains(x, y, w, h);
    }

    @Override
    public boolean contains(Rectangle2D r) {
        return outline().contains(r);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at) {
        return outline().getPathIterator(at);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness) {
        return outline().getPathIterator(at, flatness);
    }
}
