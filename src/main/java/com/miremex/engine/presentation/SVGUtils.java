package com.miremex.engine.presentation;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SVGUtils {

    private SVGUtils() {
    }

    /** The colour as SVG writes it: {@code #rrggbb}. */
    public static String svgColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    /** The shortest locale-independent decimal of the number: {@code 12.5}, {@code 3}, {@code -0.25}. */
    public static String svgNumberFormat(float number) {
        return new BigDecimal(Float.toString(number)).stripTrailingZeros().toPlainString();
    }

    /** Size of a drawing exported as SVG, and its layers in the order they were written. */
    public static class SVGCadDescriptor {
        public final double width;
        public final double height;
        public final Map<String, SVGCadLayerDescriptor> layers = new LinkedHashMap<>();

        public SVGCadDescriptor(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }

    /** Stroke colour and fill (a colour, or "none") of one exported layer. */
    public static class SVGCadLayerDescriptor {
        public final String color;
        public final String fill;

        public SVGCadLayerDescriptor(String color, String fill) {
            this.color = color;
            this.fill = fill;
        }
    }
}
