// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model.java2d.rich;

import java.awt.Graphics2D;

/** Draws rich shapes into a Graphics2D, each in its own colour where it has one. */
public class SimpleGraphicsShapeDrawer implements ShapeDrawer {
    private final Graphics2D g;

    public SimpleGraphicsShapeDrawer(Graphics2D g) {
        this.g = g;
    }

    @Override
    public void fill(RichShape shape) {
        if (shape.getColor() != null) {
            g.setColor(shape.getColor());
        }
        g.fill(shape);
    }

    @Override
    public void stroke(RichShape shape) {
        if (shape.getColor() != null) {
            g.setColor(shape.getColor());
        }
        g.draw(shape);
    }
}
