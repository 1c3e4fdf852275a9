/*
 * Turns one layer's converted shapes into plain point lists (DrawLayer, DrawGroup, DrawItem)
 * instead of Java2D shapes. Loading is done by the superclass constructor, which calls
 * setupConverter before conversion, so text and dimension entities never reach the layer groups.
 * getElements walks each shape's path segments and sorts the vertices into items by segment kind.
 */
package com.miremex.dxf;

import de.caff.ac.db.AcConverter;
import de.caff.ac.model.java2d.ShapeConverter;
import de.caff.ac.model.java2d.rich.RichShape;

import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class ConverterRendererImpl extends RendererImpl {

    ConverterRendererImpl(String file) {
        super(file);
    }

    @Override
    void setupConverter(ShapeConverter shapeConverter) {
        // Runs from the superclass constructor before the drawing is converted; switching these
        // two entity types off is what keeps them out of every layer group.
        shapeConverter.setConvertedType(AcConverter.ENTITY_TYPE_TEXT, false);
        shapeConverter.setConvertedType(AcConverter.ENTITY_TYPE_DIMENSION, false);
    }

    public Rectangle2D getDrawBoundingBox() {
        return this.rootGroup.getBounds2D();
    }

    @Override
    public DrawLayer getElements(String layerName) {
        // points holds the current run of vertices. res is reused for every segment, which works
        // because each DrawPoint receives the doubles by value.
        List<DrawPoint> points = new ArrayList<>();
        double[] res = new double[6];
        DrawLayer elements = new DrawLayer();
        DrawGroup actElem = new DrawGroup();
        PathIterator pit;

        LayerToggledRichShape toggledShape = this.toggledLayerMap.get(layerName);
        // An unknown layer name yields an empty DrawLayer, not null.
        if (toggledShape == null) return elements;

        // Reads the wrapped group directly, so the layer's visibility flag does not filter these
        // results; each RichShape becomes one DrawGroup and other entries are skipped.
        for (Object shape : toggledShape.getWrappedGroup().getShapes()) {
            if (!(shape instanceof RichShape)) continue;
            pit = ((RichShape) shape).getPathIterator(null);
            while (!pit.isDone()) {
                int type = pit.currentSegment(res);
                switch (type) {
                    case PathIterator.SEG_MOVETO:
                        points = new ArrayList<>();
                        points.add(new DrawPoint(res[0], res[1]));
                        break;
                    case PathIterator.SEG_LINETO:
                        points.add(new DrawPoint(res[0], res[1]));
                        break;
                    case PathIterator.SEG_QUADTO:
                        // A curve that follows a reset has no start vertex in points, so it takes
                        // actElem.getLastPoint().
                        if (points.size() == 0) points.add(actElem.getLastPoint());
                        points.add(new DrawPoint(res[0], res[1]));
                        points.add(new DrawPoint(res[2], res[3]));
                        // Each item gets a copy of points, so later appends to the run leave
                        // emitted items unchanged.
                        actElem.add(new DrawItem(DrawType.CURVE, new ArrayList<>(points)));
                        break;
                    case PathIterator.SEG_CUBICTO:
                        if (points.size() == 0) points.add(actElem.getLastPoint());
                        points.add(new DrawPoint(res[0], res[1]));
                        points.add(new DrawPoint(res[2], res[3]));
                        points.add(new DrawPoint(res[4], res[5]));
                        actElem.add(new DrawItem(DrawType.CURVE, new ArrayList<>(points)));
                        points = new ArrayList<>(); // force create new group in this case
                        break;
                    case PathIterator.SEG_CLOSE:
                        if (points.size() > 0) {
                            // Repeats the first vertex: MOVETO (0,0), LINETO (1,0), LINETO (1,1),
                            // CLOSE gives (0,0),(1,0),(1,1),(0,0).
                            points.add(points.get(0));
                            actElem.add(new DrawItem(DrawType.CLOSED_POLYLINE, new ArrayList<>(points)));
                        }
                        points = new ArrayList<>(); // force create new group in this case
                        break;
                    default:
                        throw new IllegalStateException(String.format("Unsupported path type: %d", type));
                }
                pit.next();
            }

            if (points.size() > 0) {
                // A run still open at the end of the path is emitted: a lone MOVETO becomes a
                // POINT, two or more vertices a POLYLINE.
                DrawType drawType = points.size() == 1 ? DrawType.POINT : DrawType.POLYLINE;
                actElem.add(new DrawItem(drawType, new ArrayList<>(points)));
                points = new ArrayList<>();
            }

            elements.add(actElem);
            actElem = new DrawGroup();
        }

        return elements;
    }
}
