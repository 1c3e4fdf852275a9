// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model.java2d.rich;

/** Draws rich shapes somewhere. */
public interface ShapeDrawer {
    void fill(RichShape shape);

    void stroke(RichShape shape);
}
