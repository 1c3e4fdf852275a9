/*
 * Turns the shapes of one layer into DrawLayer, DrawGroup and DrawItem elements by flattening each
 * shape's path into points, open polylines and closed polylines, one group per shape. It reads
 * rootGroup and toggledLayerMap from the superclass, and its converter setup leaves text and
 * dimension entities unconverted.
 */
package com.miremex.dxf;

import de.caff.ac.db.AcConverter;
import de.caff.ac.model.java2d.ShapeConverter;
import de.caff.ac.model.java2d.rich.RichShape;
import de.caff.ac.model.java2d.rich.RichShapeGroup;

import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

class CADConverterRendererImpl extends CADRendererImpl {

  CADConverterRendererImpl(String filename) {
    super(filename);
  }

  @Override
  void setupConverter(ShapeConverter converter) {
    // text and dimension entities are not converted
    converter.setConvertedType(AcConverter.ENTITY_TYPE_TEXT, false);
    converter.setConvertedType(AcConverter.ENTITY_TYPE_DIMENSION, false);
  }

  public Rectangle2D getDrawBoundingBox() {
    // Bounds of the whole converted drawing, across all layers.
    return rootGroup.getBounds2D();
  }

  @Override
  public DrawLayer getElements(String layerName, double flatnessCadScale) {
    // Reused for every segment; currentSegment writes up to six values even though only the first
    // two are read here.
    double[] coords = new double[6];
    DrawLayer layerItems = new DrawLayer();
    // One group per RichShape: it is added to the layer after that shape's segments, then replaced
    // with a fresh one.
    DrawGroup groupItem = new DrawGroup();

    LayerToggledRichShape layer = toggledLayerMap.get(layerName);
    // An unknown layer name yields an empty DrawLayer rather than an error.
    if (layer == null) {
      return layerItems;
    }
    RichShapeGroup group = layer.getWrappedGroup();
    for (Object obj : group.getShapes()) {
      if (!(obj instanceof RichShape richShape)) {
        continue;
      }

      // The flattening iterator turns curves into line segments within the given flatness, so only
      // MOVETO, LINETO and CLOSE occur.
      PathIterator pathIterator = richShape.getPathIterator(null, flatnessCadScale);
      List<DrawPoint> pointList = new ArrayList<>();
      while (!pathIterator.isDone()) {
        int type = pathIterator.currentSegment(coords);
        switch (type) {
          case PathIterator.SEG_CLOSE:
            if (!pointList.isEmpty()) {
              // Repeating the first point makes the closed polyline end where it starts; a
              // four-corner square becomes five points, and a lone move-then-close becomes a
              // two-point closed polyline.
              pointList.add(pointList.get(0));// closing point
              addItem(pointList, groupItem, true);
            }
            pointList = new ArrayList<>();
            break;

          case PathIterator.SEG_LINETO:
            if (pointList.size() == 0) {
              // A LINETO with no open subpath, as after a close, starts from the point the group
              // reports as its last.
              pointList.add(groupItem.getLastPoint());
            }
            // suppress duplicates
            DrawPoint lastPoint = pointList.get(pointList.size() - 1);
            // Exact comparison; repeated coordinates are dropped, so a zero-length line leaves one
            // point and becomes a POINT item.
            if (lastPoint.x != coords[0] || lastPoint.y != coords[1]) {
              pointList.add(new DrawPoint(coords[0], coords[1]));
            }
            break;

          case PathIterator.SEG_MOVETO:
            DrawPoint newPoint = new DrawPoint(coords[0], coords[1]);
            // A new move ends any open subpath as an unclosed polyline.
            if (!pointList.isEmpty()) {
              addItem(pointList, groupItem, false);
              pointList = new ArrayList<>();
            }
            pointList.add(newPoint);
            break;

          default:
            throw new IllegalStateException(String.format("Unsupported path type: %d", type));
        }
        pathIterator.next();
      }

      if (!pointList.isEmpty()) {
        // finalize not closed polyline
        addItem(pointList, groupItem, false);
      }

      // Added even when empty, so a shape with no segments still yields a group.
      layerItems.add(groupItem);

      groupItem = new DrawGroup();
    }
    return layerItems;
  }

  /**
   * One point gives a POINT item and two or more a polyline; the list is copied so the item does
   * not share the caller's list.
   */
  private void addItem(List<DrawPoint> pointList, DrawGroup groupItem, boolean close) {
    int n = pointList.size();
    if (n == 0) {
      return;
    }
    if (n == 1) {
      groupItem.add(new DrawItem(DrawType.POINT, new ArrayList<>(pointList)));
      return;
    }
    DrawType t = close ? DrawType.CLOSED_POLYLINE : DrawType.POLYLINE;
    groupItem.add(new DrawItem(t, new ArrayList<>(pointList)));
  }
}
