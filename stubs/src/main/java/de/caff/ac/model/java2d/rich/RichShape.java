// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model.java2d.rich;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/** A shape with its colour, filled or stroked. */
public interface RichShape extends Shape {
    Color getColor();

    boolean isFilled();

    /** Whether it is drawn; a shape of a hidden layer is not. */
    default boolean isVisible() {
        return true;
    }

    void draw(ShapeDrawer drawer);

    RichShape createTransformedCopy(AffineTransform at);

    /** Hands each leaf shape to the collector. */
    void collectTo(RichShapeCollector collector);

    /** The bounds of what is shown, null where nothing is. */
    default Rectangle2D getVisibleBounds() {
        return getBounds2D();
    }
}
