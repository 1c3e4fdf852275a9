/*
 * Holds a drawing read back from the binary format: its bounding rectangle and its layers, looked
 * up by name, each layer carrying its shapes with their colours and fill flags, plus a helper that
 * turns a colour into one of opposite brightness.
 */
package com.miremex.dxf;

import com.miremex.engine.UtilitiesError;
import com.miremex.engine.internal.EditorAPIMessages;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.Map;

public class CAD {

  public final Map<String, Layer> layersByName;

  public final double x0;
  public final double y0;
  public final double width;
  public final double height;

  public CAD(Iterable<Layer> layers, double x0, double y0, double width, double height) {
    this.x0 = x0;
    this.y0 = y0;
    this.width = width;
    this.height = height;

    layersByName = new HashMap<>();
    for (Layer l : layers) {
      // put returns the layer already stored under that name, so a second layer with the same name
      // throws instead of silently replacing the first.
      if (layersByName.put(l.name, l) != null) {
        throw new RuntimeException(UtilitiesError.formatSafe(EditorAPIMessages.CAD_layersNameConflict, l.name));
      }
    }
  }

  public static class Layer {
    public final String name;
    public final Color defaultColor;
    /**
     * paths, colors and filled are parallel arrays indexed by shape; an entry of colors may be
     * null when a shape has no colour of its own.
     */
    public final GeneralPath[] paths;
    public final Color[] colors;
    public final boolean[] filled;

    public Layer(String name, Color defaultColor, GeneralPath[] paths, Color[] colors, boolean[] filled) {
      this.name = name;
      this.defaultColor = defaultColor;
      this.colors = colors;
      this.filled = filled;
      this.paths = paths;
    }

  }

  /**
   * Calculates color "opposite" to the given.
   */
  public static Color invert(Color c) {
    int r = c.getRed();
    int g = c.getGreen();
    int b = c.getBlue();
    // v is the luma-weighted brightness in 0..255; pure black gives 0, which would divide by zero
    // below, so it maps straight to white.
    float v = 0.299f * r + 0.587f * g + 0.114f * b;
    if (v == 0) {
      return Color.WHITE;
    }
    // k rescales the channels so the brightness becomes 255 - v; for grey (100,100,100), v = 100
    // and k = 1.55, giving (155,155,155), while white gives k near 0 and so black.
    float k = Math.max(0, (255f - v) / v);
    return new Color(lim(r * k), lim(g * k), lim(b * k));
  }

  private static int lim(float v) {
    // Clamps at 255 and rounds half up; no lower clamp is applied because scaled channels are
    // never negative.
    return (int) (Math.min(255f, v) + 0.5f);
  }
}
