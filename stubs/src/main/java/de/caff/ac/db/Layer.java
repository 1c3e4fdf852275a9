// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.db;

/** A layer of a drawing. */
public interface Layer {

    /** How a layer is shown: {@code OnFrozen} shows it whether or not it is off in the drawing, {@code Off} hides it. */
    enum Visibility {
        OnFrozen, Off
    }
}
