// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.view;

/** Keeps which layers of a drawing are shown. */
public interface LayerVisibilityManager {
}
