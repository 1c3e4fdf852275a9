// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.model.java2d.rich;

/** Takes the leaf shapes of a shape tree. */
public interface RichShapeCollector {
    void collect(RichGeneralPath leaf);
}
