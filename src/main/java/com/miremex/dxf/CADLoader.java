/*
 * Rebuilds a CAD from the stream that CADGenerator writes. After checking the header prefix and
 * version and reading the bounds, it loops over single-byte commands until 'K', keeping running
 * state between them: the arrays of the layer being built, the current path, the current shape
 * colour and the winding rule. Colour and winding rule carry over across shapes and layers as the
 * writer expects, and each layer is stored when the next 'A' or the final 'K' arrives.
 */
package com.miremex.dxf;

import com.miremex.engine.UtilitiesError;
import com.miremex.engine.internal.EditorAPIMessages;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CADLoader {
  public static CAD load(InputStream stream) throws IOException {

    // Closing the DataInputStream also closes the caller's stream.
    try (DataInputStream is = new DataInputStream(new BufferedInputStream(stream))) {
      if (!is.readUTF().startsWith("MireMex Internal CAD Format ver. ")) {
        throw new RuntimeException(EditorAPIMessages.CADLoader_errorInvalidFormat);
      }

      // Only the header prefix is checked; the version int alone decides whether the data can be
      // read.
      int version = is.readInt();

      if (1 != version) {
        throw new RuntimeException(UtilitiesError.formatSafe(EditorAPIMessages.CADLoader_errorUnsupportedVersion, version, 1));
      }

      double x0 = is.readDouble();
      double y0 = is.readDouble();
      double width = is.readDouble();
      double height = is.readDouble();

      List<CAD.Layer> layers = new ArrayList<>();

      // State of the layer being built; paths stays null until the first 'A', so shape commands
      // before it are rejected.
      String name = "";
      Color defaultColor = null;
      GeneralPath[] paths = null;
      GeneralPath path = null;
      int pathIdx = 0;
      Color[] colors = null;
      boolean[] filled = null;

      // Starts black and non-zero, matching the state CADGenerator assumes before its first colour
      // or winding command.
      Color color = Color.BLACK;
      int windingType = GeneralPath.WIND_NON_ZERO;

      // If the stream ends before 'K', readByte throws EOFException.
      for (byte cmd = is.readByte(); cmd != 'K'; cmd = is.readByte()) {
        switch (cmd) {
          case 'A':// new layer
            // Stores the finished previous layer before starting the next.
            if (paths != null) {
              layers.add(new CAD.Layer(name, defaultColor, paths, colors, filled));
            }

            name = is.readUTF();
            defaultColor = readColor(is);

            int shapeCount = is.readInt();
            if (shapeCount < 0) {
              throw new RuntimeException(UtilitiesError.formatSafe("Invalid file format: negative shape count: %d", shapeCount));
            }
            // Arrays are sized from the declared count; if fewer shapes follow, the remaining
            // slots keep null paths, null colours and false fill flags.
            paths = new GeneralPath[shapeCount];
            colors = new Color[shapeCount];
            filled = new boolean[shapeCount];
            pathIdx = 0;
            break;

          case 'B':// shape color
            // The int is ARGB, so alpha is kept.
            color = new Color(is.readInt(), true/*hasAlpha*/);
            break;

          case 'C':// shape windingType
            windingType = is.readInt();
            break;

          // For 'D' the fill flag keeps its default false.
          case 'D':
            //fall through
          case 'E': {// new shape outer path
            if (filled == null) {
              throw new UnsupportedOperationException();
            }
            // More shapes than the layer declared is rejected.
            if (pathIdx >= filled.length) {
              throw new RuntimeException(UtilitiesError.formatSafe("Invalid file format: shape count exceeded: %d", filled.length));
            }

            if (cmd == 'E') {
              filled[pathIdx] = true;
            }
            int pathSize = is.readInt();
            if (pathSize < 0) {
              throw new RuntimeException(UtilitiesError.formatSafe("Invalid file format: negative path size: %d", pathSize));
            }
            // the path grows with the segments actually read
            path = new GeneralPath(windingType);

            if (paths == null || colors == null) {
              throw new UnsupportedOperationException();
            }
            paths[pathIdx] = path;
            // The colour in effect when the shape starts is stored, so a colour command after 'D'
            // or 'E' applies only to later shapes.
            colors[pathIdx] = color;
            pathIdx++;
            break;
          }
          case 'F':// SEG_MOVETO
            if (path == null) {
              throw new UnsupportedOperationException();
            }
            // Following segment commands append to the most recently started path.
            path.moveTo(is.readFloat(), is.readFloat());
            break;

          case 'G':// SEG_LINETO
            if (path == null) {
              throw new UnsupportedOperationException();
            }
            // GeneralPath throws IllegalPathStateException for a line, curve or close that comes
            // before any move on the path.
            path.lineTo(is.readFloat(), is.readFloat());
            break;

          case 'H':// SEG_QUADTO
            if (path == null) {
              throw new UnsupportedOperationException();
            }
            path.quadTo(is.readFloat(), is.readFloat(),
                    is.readFloat(), is.readFloat());
            break;

          case 'I':// SEG_CUBICTO
            if (path == null) {
              throw new UnsupportedOperationException();
            }
            path.curveTo(is.readFloat(), is.readFloat(),
                    is.readFloat(), is.readFloat(),
                    is.readFloat(), is.readFloat());
            break;

          case 'J':// SEG_CLOSE
            if (path == null) {
              throw new UnsupportedOperationException();
            }
            path.closePath();
            break;

          case 'L':// no shape color
            // A null colour is stored as is for the following shapes.
            color = null;
            break;

          default:
            throw new RuntimeException(UtilitiesError.formatSafe("Invalid file format: unknown command byte: %X", cmd));
        }
      }

      if (paths != null) {
        layers.add(new CAD.Layer(name, defaultColor, paths, colors, filled));
      }

      // With no 'A' records the CAD has no layers; duplicate layer names are rejected by the CAD
      // constructor.
      return new CAD(layers, x0, y0, width, height);
    }
  }

  /**
   * Used only for the layer default colour, which must be 'B' with an ARGB int or 'L' for none.
   */
  private static Color readColor(DataInputStream is) throws IOException {
    byte b = is.readByte();
    switch (b) {
      case 'B':
        return new Color(is.readInt(), true/*hasAlpha*/);
      case 'L':
        return null;
      default:
        throw new RuntimeException(UtilitiesError.formatSafe("Invalid file format: unknown default layer color command byte: %X", b));
    }
  }
}
