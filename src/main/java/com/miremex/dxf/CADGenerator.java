/*
 * Writes a renderer's chosen layers to the binary format that CADLoader reads: a header string,
 * version 1, the drawing bounds, then one record per layer, ended by 'K'. A layer record holds
 * 'A', its name, its default colour and its shape count; each shape follows as optional colour
 * ('B' or 'L') and winding-rule ('C') commands, then 'D' or 'E' with a segment count and the
 * segment commands 'F' to 'J'. Colour and winding rule are written only when they change, so
 * reader and writer must track the same running state.
 */
package com.miremex.dxf;

import de.caff.ac.model.java2d.rich.RichShape;
import de.caff.ac.model.java2d.rich.RichShapeGroup;

import java.awt.Color;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class CADGenerator {

  private CADGenerator() {
  }

  public static void generateCAD(CADRenderer renderer, String[] layers, OutputStream stream) throws IOException {
    // Closing the DataOutputStream flushes the buffer and also closes the caller's stream.
    try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(stream))) {

      os.writeUTF("MireMex Internal CAD Format ver. 1");
      os.writeInt(1);

      if (renderer.getRootShapeGroup() != null) {
        Rectangle2D bounds = renderer.getRootShapeGroup().getBounds2D();
        os.writeDouble(bounds.getX());
        os.writeDouble(bounds.getY());
        os.writeDouble(bounds.getWidth());
        os.writeDouble(bounds.getHeight());
      } else {
        // Without a root group the bounds are written as four NaNs so the layout stays fixed.
        os.writeDouble(Double.NaN);
        os.writeDouble(Double.NaN);
        os.writeDouble(Double.NaN);
        os.writeDouble(Double.NaN);
      }

      float[] coords = new float[6];
      // CADLoader starts with black and keeps the shape colour from one layer to the next
      Color prevColor = Color.BLACK;

      // Layers follow the caller's order; a name with no group still gets an 'A' record with a
      // count of zero.
      for (String layerName : layers) {
        RichShapeGroup lg = renderer.getLayerGroup(layerName);

        os.writeByte('A');
        os.writeUTF(layerName);

        writeColor(os, renderer.getDefaultColorOfLayer(layerName));

        // Counted in a first pass because the reader sizes its arrays from this number before any
        // shape arrives; it must match the RichShape instances written in the second loop.
        int shapeCount = 0;
        if (lg != null) {
          for (Object so : lg.getShapes()) {
            if (!(so instanceof RichShape)) {
              continue;
            }
            shapeCount++;
          }
        }

        os.writeInt(shapeCount);

        if (shapeCount != 0) {
          // -1 matches neither WIND_EVEN_ODD nor WIND_NON_ZERO, so the first shape of each layer
          // always writes a 'C' command.
          int prevWindingRule = -1;

          for (Object so : lg.getShapes()) {
            if (!(so instanceof RichShape s)) {
              continue;
            }

            Color color = s.getColor();
            if (!Objects.equals(color, prevColor)) {
              prevColor = color;
              // A shape without a colour is written as 'L', which the reader stores as a null
              // colour.
              writeColor(os, color != null ? color.getRGB() : null);
            }

            PathIterator pi = s.getPathIterator(null);
            if (pi.getWindingRule() != prevWindingRule) {
              os.writeByte('C');
              os.writeInt(pi.getWindingRule());

              prevWindingRule = pi.getWindingRule();
            }

            // Counting walks the whole iterator, so a fresh one is taken below before writing; the
            // count includes close segments.
            int size = 0;
            while (!pi.isDone()) {
              pi.next();
              size++;
            }

            pi = s.getPathIterator(null);

            // 'E' marks a filled shape and 'D' an outline.
            os.writeByte(s.isFilled() ? 'E' : 'D');
            os.writeInt(size);

            while (!pi.isDone()) {
              int type = pi.currentSegment(coords);
              switch (type) {
                case PathIterator.SEG_MOVETO:
                  os.writeByte('F');
                  // Coordinates go out as floats: two for a move or line, four for a quadratic and
                  // six for a cubic segment.
                  writeFloats(os, coords, 2);
                  break;
                case PathIterator.SEG_LINETO:
                  os.writeByte('G');
                  writeFloats(os, coords, 2);
                  break;
                case PathIterator.SEG_QUADTO:
                  os.writeByte('H');
                  writeFloats(os, coords, 4);
                  break;
                case PathIterator.SEG_CUBICTO:
                  os.writeByte('I');
                  writeFloats(os, coords, 6);
                  break;
                case PathIterator.SEG_CLOSE:
                  os.writeByte('J');
                  break;
                default:
                  throw new IllegalStateException(String.format("Unsupported path type: %d", type));
              }

              pi.next();
            }
          }
        }
      }

      os.writeByte('K');
    }
  }

  /**
   * A null colour becomes 'L'; otherwise 'B' and the ARGB int, which the reader decodes with
   * alpha.
   */
  private static void writeColor(DataOutputStream os, Integer c) throws IOException {
    if (c != null) {
      os.writeByte('B');
      os.writeInt(c);
    } else {
      os.writeByte('L');
    }
  }

  private static void writeFloats(DataOutputStream os, float[] numbers, int count) throws IOException {
    for (int i = 0; i < count; i++) {
      os.writeFloat(numbers[i]);
    }
  }

}
