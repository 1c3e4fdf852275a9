// Stand-in for caff (de.caff.ac), a commercial DWG/DXF library that no registry serves; see README.
package de.caff.ac;

import de.caff.ac.db.AcColors;
import de.caff.ac.db.AcConverter;
import de.caff.ac.db.AcLayer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads drawing files. The stand-in reads ASCII DXF up to AutoCAD 2010 (AC1024): the header, the LAYER table and
 * the entities LINE, LWPOLYLINE, CIRCLE, ARC, POINT, SOLID and TEXT; DWG and packed files are refused.
 */
public enum BasicAcDrawingLoader {
    PACKED_DXF_DWG;

    private static final String NEWEST_VERSION = "AC1024";

    /** The stand-in makes no use of {@code progress} and {@code reporter}: the messages go to the drawing. */
    public Drawing load(String fileName, DefaultAcSettings settings, Object progress, Object reporter) throws IOException {
        String[] lines = new String(Files.readAllBytes(Path.of(fileName)), StandardCharsets.UTF_8).split("\\r?\\n");
        int[] codes = new int[lines.length / 2];
        String[] values = new String[codes.length];
        try {
            for (int i = 0; i < codes.length; i++) {
                codes[i] = Integer.parseInt(lines[2 * i].strip());
                values[i] = lines[2 * i + 1].strip();
            }
        } catch (NumberFormatException e) {
            throw new IOException("Only ASCII DXF files are read, not " + fileName, e);
        }

        Drawing drawing = new Drawing();
        Set<String> skippedTypes = new HashSet<>();
        String section = "";
        for (int from = 0, to; from < codes.length; from = to) {
            to = from + 1;
            while (to < codes.length && codes[to] != 0) {
                to++;
            }
            Group group = new Group(codes, values, from, to);
            String type = values[from];
            if (type.equals("SECTION")) {
                section = group.text(2, "");
                if (section.equals("HEADER")) {
                    readHeader(drawing, group);
                }
            } else if (type.equals("ENDSEC")) {
                section = "";
            } else if (section.equals("TABLES") && type.equals("LAYER")) {
                // a negative colour index means the layer is off
                String name = group.text(2, "0");
                int color = (int) group.number(62, 7);
                drawing.layers.put(name, new AcLayer(name, (short) Math.abs(color), color >= 0));
            } else if (section.equals("ENTITIES")) {
                readEntity(drawing, group, type, skippedTypes);
            }
        }
        return drawing;
    }

    private static void readHeader(Drawing drawing, Group group) throws IOException {
        for (int i = group.from; i + 1 < group.to; i++) {
            if (group.codes[i] == 9) {
                drawing.header.putIfAbsent(group.values[i], group.values[i + 1]);
            }
        }
        String version = drawing.header.getOrDefault("$ACADVER", NEWEST_VERSION);
        if (version.compareTo(NEWEST_VERSION) > 0) {
            throw new IOException("DXF version " + version + " is UNKNOWN: AutoCAD 2010 (" + NEWEST_VERSION + ") is the newest read");
        }
    }

    private static void readEntity(Drawing drawing, Group group, String type, Set<String> skippedTypes) {
        Path2D path = new Path2D.Double();
        Shape shape = path;
        switch (type) {
            case "LINE" -> shape = new Line2D.Double(group.point(0), group.point(1));
            case "LWPOLYLINE" -> {
                for (int i = group.from; i + 1 < group.to; i++) {
                    if (group.codes[i] == 10 && group.codes[i + 1] == 20) {
                        double x = Double.parseDouble(group.values[i]);
                        double y = Double.parseDouble(group.values[i + 1]);
                        if (path.getCurrentPoint() == null) {
                            path.moveTo(x, y);
                        } else {
                            path.lineTo(x, y);
                        }
                    }
                }
                if (((int) group.number(70, 0) & 1) != 0) {
                    path.closePath();
                }
            }
            case "CIRCLE", "ARC" -> {
                double r = group.number(40, 0);
                Point2D c = group.point(0);
                // Arc2D measures its angles with y pointing down
                double start = group.number(50, 0);
                double sweep = ((group.number(51, 360) - start) % 360 + 360) % 360;
                shape = type.equals("CIRCLE") ? new Ellipse2D.Double(c.getX() - r, c.getY() - r, 2 * r, 2 * r)
                        : new Arc2D.Double(c.getX() - r, c.getY() - r, 2 * r, 2 * r, -start - sweep, sweep == 0 ? 360 : sweep, Arc2D.OPEN);
            }
            case "POINT" -> path.moveTo(group.point(0).getX(), group.point(0).getY());
            case "SOLID" -> {
                // a SOLID's third and fourth corners are given crosswise; the fourth defaults to the third
                path.moveTo(group.point(0).getX(), group.point(0).getY());
                path.lineTo(group.point(1).getX(), group.point(1).getY());
                Point2D third = group.point(2);
                path.lineTo(group.number(13, third.getX()), group.number(23, third.getY()));
                path.lineTo(third.getX(), third.getY());
                path.closePath();
            }
            case "TEXT" -> {
                double height = group.number(40, 1);
                Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 100);
                Shape glyphs = font.createGlyphVector(new FontRenderContext(null, true, true), group.text(1, "")).getOutline();
                AffineTransform at = AffineTransform.getTranslateInstance(group.point(0).getX(), group.point(0).getY());
                at.rotate(Math.toRadians(group.number(50, 0)));
                at.scale(height / 100, -height / 100); // glyphs are drawn with y pointing down
                shape = at.createTransformedShape(glyphs);
            }
            default -> {
                if (skippedTypes.add(type)) {
                    drawing.messages.add(new AcReporter.Message("Entity type " + type + " is not read: skipped", true));
                }
                return;
            }
        }
        AcLayer layer = drawing.layer(group.text(8, "0"));
        int index = (int) group.number(62, 256);
        if (index == 256) {
            index = layer.getColorIndex();
        }
        // by block (0): no block is read around it, so it has no colour of its own
        Color color = index == 0 ? null : new Color(AcColors.red[index], AcColors.green[index], AcColors.blue[index]);
        int converterType = type.equals("TEXT") ? AcConverter.ENTITY_TYPE_TEXT : 0;
        drawing.entities.add(new Drawing.Entity(converterType, layer, color, shape, type.equals("SOLID")));
    }

    /** The group code and value pairs of one object, from its code 0 to the next. */
    private record Group(int[] codes, String[] values, int from, int to) {

        String text(int code, String defaultValue) {
            for (int i = from; i < to; i++) {
                if (codes[i] == code) {
                    return values[i];
                }
            }
            return defaultValue;
        }

        double number(int code, double defaultValue) {
            String text = text(code, null);
            return text == null ? defaultValue : Double.parseDouble(text);
        }

        /** Point n: codes 10 + n and 20 + n. */
        Point2D point(int n) {
            return new Point2D.Double(number(10 + n, 0), number(20 + n, 0));
        }
    }
}
