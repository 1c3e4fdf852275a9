/*
 * Contract for a loaded drawing that reports its validity, layer names and messages, paints chosen
 * layers into a Graphics2D of given size, exposes the shape groups that CADGenerator serialises,
 * and turns a layer into draw elements.
 */
package com.miremex.dxf;

import de.caff.ac.AcReporter;
import de.caff.ac.model.java2d.rich.RichShapeGroup;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;

public interface CADRenderer {
  boolean isValid();
  Collection<String> getLayerNames();
  void render(Graphics2D g2, int screenWidth, int screenHeight, Collection<String> layers,
      boolean invertDefaultColors, Collection<Integer> colors);
  Collection<AcReporter.Message> getMessages();
  RichShapeGroup getRootShapeGroup();
  RichShapeGroup getLayerGroup(String layerName);
  Integer getDefaultColorOfLayer(String layerName);
  DrawLayer getElements(String layerName, double flatnessCadScale);
  long getElementNumber(String layerName);
  long getElementNumber(Collection<String> layerNames);
  Rectangle2D getShapeBounds();
}
