// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac.db;

/** The entity types that {@code ShapeConverter.setConvertedType} switches; every other type is 0. */
public interface AcConverter {
    int ENTITY_TYPE_TEXT = 1;
    int ENTITY_TYPE_DIMENSION = 2;
}
