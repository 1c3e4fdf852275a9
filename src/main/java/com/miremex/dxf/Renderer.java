package com.miremex.dxf;

import de.caff.ac.AcReporter;
import de.caff.ac.model.java2d.rich.RichShapeGroup;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

/**
 * Created to render the DWG file contents to the java.awt.Graphics
 */
public interface Renderer {
    /**
     * Whether the file was loaded and contains layers
     *
     * @return
     */
    boolean isValid();

    /**
     * Gets all layer names
     *
     * @return Collection with layer names
     */
    Collection<String> getLayerNames();

    /**
     * renders to a layer graphics with colors and line thickness according to parameters
     *
     * @param g
     * @param width            target graphics area width
     * @param height           target graphics area height
     * @param selectedElements elements to be displayed
     * @param invertColors     if inverting colors was checked
     */
    void render(Graphics2D g, int width, int height, Collection<String> selectedElements, boolean invertColors);

    /**
     * The same as in the base method, but if the collection of colours have been passed, uses it to set layers' colours
     *
     * @param g
     * @param width
     * @param height
     * @param selectedElements
     * @param invertColors
     * @param userDefinedLayerColors if null the same with the base method
     */
    void render(Graphics2D g, int width, int height, Collection<String> selectedElements, boolean invertColors, Collection<Integer> userDefinedLayerColors);

    /**
     * @return the messages received from caff library about conversion problems
     */
    Collection<AcReporter.Message> getMessages();

    /**
     * @return the RootShapeGroup of the file rich shape structure
     */
    RichShapeGroup getRootShapeGroup();

    /**
     * Returns vector group of a layer by its name
     *
     * @param layerName name of a layer according to CAFF
     * @return RichShapeGroup, null if not found
     */
    RichShapeGroup getLayerGroup(String layerName);

    /**
     * Returns Integer with int RGB color of the given layer according to AutoCAD Index Color
     *
     * @param layerName
     * @return
     */
    Integer getDefaultColorOfLayer(String layerName);

    /**
     * Returns visible contour elements of a layer by its name
     *
     * @param layerName name of a layer according to CAFF
     * @return DrawLayer with the layer's draw groups
     */
    DrawLayer getElements(final String layerName);

    /**
     * Returns number of visible contour elements of a layer by its name. To optimize, we suppose, that all layer elements are visible
     *
     * @param layerName
     * @return long number of elements
     */
    long getElementNumber(final String layerName);

    /**
     * Returns total number of visible contour elements of a list of layers by their names. To optimize, we suppose, that all layer elements are visible
     *
     * @param layerNames set of layer names
     * @return
     */
    long getElementNumber(final Collection<String> layerNames);

    /**
     * Calculates the final bounds of the shape with all its internal transformations taken into account.
     * Optimized to calculate once
     *
     * @return
     */
    Rectangle2D getShapeBounds();
}
