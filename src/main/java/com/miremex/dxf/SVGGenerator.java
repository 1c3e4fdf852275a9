/*
 * Converts a CAD renderer's drawing into one SVG fragment file per requested layer, plus a
 * descriptor holding each layer's stroke and fill colour. generate writes the CAD to a temporary
 * file with CADGenerator and reads it back with CADLoader. For each layer it calls cadToSVG, which
 * walks every GeneralPath segment by segment, shifts it by the CAD origin and splits it at each
 * move-to. Each resulting subpath goes to commandListToSVGElement, which emits a line, polyline,
 * polygon or general path. The AtomicBoolean passed to cadToSVG reports back whether filled shapes
 * exist, and that decides the layer's fill in the descriptor.
 */
package com.miremex.dxf;

import com.miremex.engine.presentation.SVGUtils;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

public class SVGGenerator {

    /**
     * One PathIterator segment: its type constant and all six coordinate slots, already shifted by
     * the CAD origin.
     */
    private static class PathSegment {
        int type;
        float[] coords;
        PathSegment(int type, float[] coords) {
            this.type = type;
            this.coords = coords;
        }
    }

    /**
     * @param layerFilePathGenerator - given layer, return path where SVG for that layer should be stored
     */
    public SVGUtils.SVGCadDescriptor generate(CADRenderer renderer, String[] layers, boolean invertColors, Function<String, Path> layerFilePathGenerator) throws IOException {
        // A null renderer yields null, and no temporary or layer file is created.
        if (renderer == null) {
            return null;
        }

        // The CAD goes through a temporary file. The finally block deletes it even when generation
        // or loading throws, and a failed delete is only printed.
        Path tempFile = Files.createTempFile("cad", "cad");
        CAD cad;

        try {
            try (FileOutputStream os = new FileOutputStream(tempFile.toAbsolutePath().toString())) {
                CADGenerator.generateCAD(renderer, layers, os);
            }
            try (FileInputStream is = new FileInputStream(tempFile.toAbsolutePath().toString())) {
                cad = CADLoader.load(is);
            }
        } finally {
            boolean deleted = tempFile.toFile().delete();
            if (!deleted) {
                System.out.println(String.format("Couldn't delete layer SVG file %s", tempFile));
            }
        }

        // The descriptor's size comes from the loaded CAD, not from the renderer.
        SVGUtils.SVGCadDescriptor descriptor = new SVGUtils.SVGCadDescriptor(cad.width, cad.height);
        for (String layerName : layers) {
            // set by cadToSVG when the layer contains at least one filled path
            AtomicBoolean hasfilledshapes = new AtomicBoolean(false);
            String svg = cadToSVG(cad, new String[]{layerName}, hasfilledshapes);

            // mkdirs creates any missing parent directories before the file is written.
            Path layerFile = layerFilePathGenerator.apply(layerName);
            layerFile.toFile().getParentFile().mkdirs();
            Files.writeString(layerFile, svg);

            // Each requested layer name is looked up in the loaded CAD, so it must be present
            // there.
            Color defaultColor = cad.layersByName.get(layerName).defaultColor;
            String layerColor = SVGUtils.svgColor(invertColors ? CAD.invert(defaultColor) : defaultColor);
            // Layers with only outlines get fill "none" so their open and closed shapes are not
            // painted solid.
            String fill = hasfilledshapes.get() ? layerColor : "none";
            descriptor.layers.put(layerName, new SVGUtils.SVGCadLayerDescriptor(layerColor, fill));
        }

        return descriptor;
    }

    /**
     * Generates SVG definition (without viewbox, size, etc) of the given CAD layers.
     * Technically, generates a string representation of the layers' model space.
     */
    public String cadToSVG(CAD cad, String[] layerNames, AtomicBoolean hasfilledshapes) {
        StringBuilder sb = new StringBuilder("");
        List<PathSegment> commands = new ArrayList<>();

        for (String layername : layerNames) {
            CAD.Layer layer = cad.layersByName.get(layername);
            // A layer with no paths adds nothing to the output.
            if (layer.paths.length == 0) {
                continue;
            }

            // check whether the layer has any filled path
            for (int p = 0; p < layer.paths.length; p++) {
                if (layer.filled[p]) {
                    hasfilledshapes.set(true);
                    break;
                }
            }

            for (int p = 0; p < layer.paths.length; p++) {
                GeneralPath path = layer.paths[p];
                Color color = layer.colors[p];
                boolean filled = layer.filled[p];

                // Inline colours are written only when a path's colour differs from the layer
                // default. A null or default colour leaves the attribute out, so the layer-level
                // colour applies.
                boolean customcolor = color != null && !Objects.equals(color, layer.defaultColor);
                String strokeatt, fillatt;
                // Filled shapes drop the stroke. Outlines get fill="none" only when the layer's
                // fill is set to its colour, otherwise they would be filled too.
                if (filled) {
                    strokeatt = "stroke=\"none\" ";
                    fillatt = customcolor ? "fill=\"" + SVGUtils.svgColor(color) + "\" " : "";
                } else {
                    strokeatt = customcolor ? "stroke=\"" + SVGUtils.svgColor(color) + "\" " : "";
                    fillatt = hasfilledshapes.get() ? "fill=\"none\" " : "";
                }

                commands.clear();
                PathIterator it = path.getPathIterator(null);
                while (!it.isDone()) {
                    // A new array is needed per segment because PathSegment keeps the reference;
                    // reusing one array would make every stored segment share the last
                    // coordinates.
                    float[] coords = new float[6];
                    int segtype = it.currentSegment(coords);
                    // shift coordinates relative to the CAD origin
                    coords[0] -= cad.x0;
                    coords[1] -= cad.y0;
                    coords[2] -= cad.x0;
                    coords[3] -= cad.y0;
                    coords[4] -= cad.x0;
                    coords[5] -= cad.y0;

                    // Each move-to after the first flushes the pending subpath, so a path holding
                    // two rectangles becomes two separate elements.
                    if (segtype == PathIterator.SEG_MOVETO && commands.size() > 0) {
                        commandListToSVGElement(sb, commands, strokeatt, fillatt);
                        commands.clear();
                    }
                    commands.add(new PathSegment(segtype, coords));
                    it.next();
                }
                // Flushes the last subpath; an empty path writes nothing because n==0 returns
                // early.
                commandListToSVGElement(sb, commands, strokeatt, fillatt);
                commands.clear();
            }
        }
        return sb.toString();
    }

    private void commandListToSVGElement(StringBuilder sb, List<PathSegment> commands, String strokeatt, String fillatt) {
        int n = commands.size();
        if (n == 0) {
            return;
        }
        // Exactly a move-to followed by a line-to becomes a <line>, which takes the stroke
        // attribute but no fill.
        if (n==2 && commands.get(0).type == PathIterator.SEG_MOVETO && commands.get(1).type == PathIterator.SEG_LINETO) {
            float x1 = commands.get(0).coords[0];
            float y1 = commands.get(0).coords[1];
            float x2 = commands.get(1).coords[0];
            float y2 = commands.get(1).coords[1];
            sb.append("\t<line " + strokeatt);
            sb.append("x1=\"" + SVGUtils.svgNumberFormat(x1) + "\" y1=\"" + SVGUtils.svgNumberFormat(y1) + "\" x2=\"" + SVGUtils.svgNumberFormat(x2) + "\" y2=\"" + SVGUtils.svgNumberFormat(y2) + "\">");
            sb.append("</line>\n");
            return;
        }

        // A subpath is a polyline or polygon when every inner segment is a line-to, it starts with
        // a move-to or line-to, and it ends with a line-to or close. A lone move-to fails the last
        // test and falls through to a path.
        boolean poly = true;
        for (int i = 1; i < n - 1; i++) {
            if (commands.get(i).type != PathIterator.SEG_LINETO) {
                poly = false;
                break;
            }
        }
        poly = poly && (commands.get(0).type == PathIterator.SEG_MOVETO || commands.get(0).type == PathIterator.SEG_LINETO);
        poly = poly && (commands.get(n - 1).type == PathIterator.SEG_CLOSE || commands.get(n - 1).type == PathIterator.SEG_LINETO);

        if (poly) {
            // Example: M, L, L, Z gives a polygon of three points; M, L, L gives a polyline of
            // three points.
            boolean closed = commands.get(n - 1).type == PathIterator.SEG_CLOSE;
            sb.append((closed ? "\t<polygon " : "\t<polyline ") + strokeatt + fillatt);
            sb.append("points=\"");
            // A subpath starting with a line-to gets 0,0 as its first point.
            if (commands.get(0).type == PathIterator.SEG_LINETO) {
                sb.append("0,0 ");
            }
            // The close segment is skipped because its coordinate slots were never filled by the
            // iterator and hold only the shifted zeros.
            for (int i = 0; i < (closed ? n-1:n); i++) {
                float x = commands.get(i).coords[0];
                float y = commands.get(i).coords[1];
                sb.append(SVGUtils.svgNumberFormat(x) + "," + SVGUtils.svgNumberFormat(y) + " ");
            }
            sb.append("\">");
            sb.append(closed ? "</polygon>\n" : "</polyline>\n");
        } else {
            // Curves, or any other mix of segment types, fall back to a general path using
            // absolute M, L, Q, C and Z commands.
            sb.append("\t<path " + strokeatt + fillatt);
            sb.append("d=\"");
            for (int i = 0; i < n; i++) {
                float[] coords = commands.get(i).coords;
                switch (commands.get(i).type) {
                    case PathIterator.SEG_MOVETO:
                        sb.append("M " + SVGUtils.svgNumberFormat(coords[0]) + " " + SVGUtils.svgNumberFormat(coords[1]) + " ");
                        break;

                    case PathIterator.SEG_LINETO:
                        sb.append("L " + SVGUtils.svgNumberFormat(coords[0]) + " " + SVGUtils.svgNumberFormat(coords[1]) + " ");
                        break;

                    case PathIterator.SEG_QUADTO:
                        // Quadratic segments use four slots: a control point, then the end point.
                        sb.append("Q " + SVGUtils.svgNumberFormat(coords[0]) + " " + SVGUtils.svgNumberFormat(coords[1]) + " " + SVGUtils.svgNumberFormat(coords[2]) + " " + SVGUtils.svgNumberFormat(coords[3]) + " ");
                        break;

                    case PathIterator.SEG_CUBICTO:
                        sb.append("C " +
                                SVGUtils.svgNumberFormat(coords[0]) + " " + SVGUtils.svgNumberFormat(coords[1]) + " " +
                                SVGUtils.svgNumberFormat(coords[2]) + " " + SVGUtils.svgNumberFormat(coords[3]) + " " +
                                SVGUtils.svgNumberFormat(coords[4]) + " " + SVGUtils.svgNumberFormat(coords[5]) + " ");
                        break;

                    case PathIterator.SEG_CLOSE:
                        sb.append("Z ");
                        break;
                }
            }
            sb.append("\"></path>\n");
        }
    }
}
