/*
 * Runs each job of the DXF library end to end against one fixture drawing: opening it through the
 * registries, rendering its layers into an image, extracting contours, writing and reading back
 * the internal CAD format, and exporting SVG. Renderers come from a CADRendererRegistry field that
 * JUnit builds afresh for each test under its default per-method lifecycle, so a cached renderer
 * never carries from one test to the next. The static RendererRegistry is checked for the older
 * API alongside it. Rendering is judged by searching an image for exact RGB pixels, and the CAD
 * loader's error paths by streams built field by field in loadError.
 */
package com.miremex.dxf;

import com.miremex.engine.internal.EditorAPIMessages;
import com.miremex.engine.presentation.SVGUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test per job of the library, then the error paths that the jobs rest on. */
class DxfJobsTest {
    /**
     * Relative path, so the tests must run with the project root as working directory.
     */
    private static final String DRAWING = "src/test/resources/drawing.dxf";
    /**
     * Order matters: the tests compare it as a list with getLayerNames and with the SVG
     * descriptor's keys.
     */
    private static final String[] LAYERS = {"Walls", "Round", "Fill", "Notes"};

    /**
     * JUnit gives each test a new empty directory and deletes it afterwards.
     */
    @TempDir
    Path dir;

    private final CADRendererRegistry registry = new CADRendererRegistry();

    @Test
    void opensDrawingAndReadsIt() {
        CADRenderer renderer = registry.getRendererForFile(DRAWING);

        assertTrue(renderer.isValid());
        assertEquals(List.of(LAYERS), List.copyOf(renderer.getLayerNames()));
        // ARGB with full alpha: Walls is opaque red, and a layer name the drawing lacks falls back
        // to opaque white rather than failing.
        assertEquals(0xFFFF0000, renderer.getDefaultColorOfLayer("Walls"));
        assertEquals(0xFFFFFFFF, renderer.getDefaultColorOfLayer("nowhere"));
        assertEquals(3, renderer.getElementNumber("Walls"));
        // The list form sums over the layers: 3 in Walls plus 1 in Round gives 4.
        assertEquals(4, renderer.getElementNumber(List.of("Walls", "Round")));
        // The bounds run from x 0 to 80 and y -60 to 0, so the expected coordinates lie in
        // negative y.
        assertEquals(new Rectangle2D.Double(0, -60, 80, 60), renderer.getShapeBounds());
        // Reading goes on past entities it skips; the test expects a warning naming SPLINE among
        // the messages.
        assertTrue(renderer.getMessages().stream().anyMatch(m -> m.isWarning() && m.getText().contains("SPLINE")));
    }

    @Test
    void registryKeepsRendererAndRefusesWhatItCannotOpen() throws IOException {
        CADRenderer renderer = registry.getRendererForFile(DRAWING);
        // The registry caches one renderer per path until it is dropped, after which the next call
        // opens a new one.
        assertSame(renderer, registry.getRendererForFile(DRAWING));
        registry.dropRendererForFile(DRAWING);
        assertNotSame(renderer, registry.getRendererForFile(DRAWING));

        // An empty path and a missing file both give null, unlike the version error below, which
        // throws.
        assertNull(registry.getRendererForFile(""));
        assertNull(registry.getRendererForFile(dir.resolve("missing.dxf").toString()));

        // A minimal ASCII DXF holding only a header that declares AC1027; it must fail with a "DXF
        // format error" RuntimeException instead of giving null.
        Path newer = Files.writeString(dir.resolve("newer.dxf"), "0\nSECTION\n2\nHEADER\n9\n$ACADVER\n1\nAC1027\n0\nENDSEC\n0\nEOF\n");
        RuntimeException e = assertThrows(RuntimeException.class, () -> registry.getRendererForFile(newer.toString()));
        assertTrue(e.getMessage().startsWith("DXF format error"));
    }

    @Test
    void rendersLayersInTheirColours() {
        CADRenderer renderer = registry.getRendererForFile(DRAWING);

        // Null layers and null colours draw every layer in its own colour, so Walls' red and
        // Fill's green both appear.
        BufferedImage own = image(g -> renderer.render(g, 160, 120, null, false, null));
        assertTrue(hasPixel(own, Color.RED) && hasPixel(own, Color.GREEN));

        // Arrays.asList because List.of refuses null elements; Walls gets the given colour, while
        // Fill's null falls back to its own green, inverted by the true flag, and no red is left.
        BufferedImage given = image(g -> renderer.render(g, 160, 120, List.of("Walls", "Fill"), true, Arrays.asList(0xFF123456, null)));
        assertTrue(hasPixel(given, new Color(0x123456)));
        assertTrue(hasPixel(given, CAD.invert(Color.GREEN)));
        assertFalse(hasPixel(given, Color.RED));

        // Blue appears only when all layers are drawn, so it comes from a layer other than Walls.
        Renderer older = RendererRegistry.getRendererForFile(DRAWING);
        assertTrue(hasPixel(image(g -> older.render(g, 160, 120, List.of(LAYERS), false)), Color.BLUE));
        assertFalse(hasPixel(image(g -> older.render(g, 160, 120, List.of("Walls"), false)), Color.BLUE));
    }

    @Test
    void extractsLayerContours() {
        // The converter renderer leaves out the Notes layer that the plain renderer keeps.
        CADRenderer converter = registry.getConverterRendererForFile(DRAWING);
        assertFalse(converter.getLayerNames().contains("Notes"));
        assertTrue(registry.getRendererForFile(DRAWING).getLayerNames().contains("Notes"));

        List<DrawGroup> walls = converter.getElements("Walls", 0.1).getGroups();
        assertEquals(3, walls.size());
        DrawItem line = walls.get(0).getItems().get(0);
        assertEquals(DrawType.POLYLINE, line.getType());
        // The first wall is a 30 by 40 run, so its length is 50.
        assertEquals(50, line.getLength(), 1e-9);
        DrawItem square = walls.get(1).getItems().get(0);
        assertEquals(DrawType.CLOSED_POLYLINE, square.getType());
        assertEquals(5, square.getValue().size());
        // A closed polyline repeats its first point as the same object at the end: four corners
        // give five points.
        assertSame(square.getValue().get(0), square.getValue().get(4));
        assertEquals(DrawType.POINT, walls.get(2).getItems().get(0).getType());

        DrawItem circle = converter.getElements("Round", 0.01).getGroups().get(0).getItems().get(0);
        assertEquals(DrawType.CLOSED_POLYLINE, circle.getType());
        // A circle of radius 10 becomes a closed polyline whose length must lie within 0.1 of
        // 62.83.
        assertEquals(2 * Math.PI * 10, circle.getLength(), 0.1);

        // The older converter gives the same circle as four curves instead of one polyline.
        List<DrawItem> curves = RendererRegistry.getConverterRendererForFile(DRAWING).getElements("Round").getGroups().get(0).getItems();
        assertEquals(4, curves.size());
        assertTrue(curves.stream().allMatch(item -> item.getType() == DrawType.CURVE));
    }

    @Test
    void writesAndReadsInternalCadFormat() throws IOException {
        CADRenderer renderer = registry.getRendererForFile(DRAWING);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes every layer into memory, then reads the bytes straight back.
        CADGenerator.generateCAD(renderer, LAYERS, out);
        CAD cad = CADLoader.load(new ByteArrayInputStream(out.toByteArray()));

        // The header's origin and size must reproduce the root group's bounds exactly.
        assertEquals(renderer.getRootShapeGroup().getBounds2D(), new Rectangle2D.Double(cad.x0, cad.y0, cad.width, cad.height));
        // Both sides are sorted, so the order of layersByName is not checked.
        assertEquals(List.of(LAYERS).stream().sorted().toList(), cad.layersByName.keySet().stream().sorted().toList());
        CAD.Layer walls = cad.layersByName.get("Walls");
        assertEquals(Color.RED, walls.defaultColor);
        assertEquals(3, walls.paths.length);
        // The wall line again: 30 wide and 40 high, running from y 0 to y -40.
        assertEquals(new Rectangle2D.Double(0, -40, 30, 40), walls.paths[0].getBounds2D());
        assertEquals(Color.RED, walls.colors[0]);
        assertFalse(walls.filled[0]);
        CAD.Layer fill = cad.layersByName.get("Fill");
        // The first Fill path carries no colour of its own, and the second is green and filled.
        assertNull(fill.colors[0]);
        assertEquals(Color.GREEN, fill.colors[1]);
        assertTrue(fill.filled[1]);
    }

    @Test
    void cadFormatRefusesBrokenInput() {
        // A different header gives the fixed invalid-format message and version 2 gives the
        // version message; both fail before the command byte, so the 'K' there is never reached.
        assertEquals(EditorAPIMessages.CADLoader_errorInvalidFormat, loadError("Another format", 1, 'K'));
        assertEquals("MireMex Internal CAD Format version 2 is not supported (supported: 1)", loadError("MireMex Internal CAD Format ver. 2", 2, 'K'));
        // 'Z' is byte 0x5A, which appears in the message as 5A.
        assertTrue(loadError("MireMex Internal CAD Format ver. 1", 1, 'Z').endsWith("unknown command byte: 5A"));
        // With command 'A' the loader gets as far as the shape count, where the -1 from loadError
        // makes it fail.
        assertTrue(loadError("MireMex Internal CAD Format ver. 1", 1, 'A').endsWith("negative shape count: -1"));

        CAD.Layer layer = new CAD.Layer("Walls", Color.RED, new GeneralPath[0], new Color[0], new boolean[0]);
        // The constructor refuses two layers with the same name.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new CAD(List.of(layer, layer), 0, 0, 1, 1));
        assertEquals("The drawing has two layers named \"Walls\"", e.getMessage());
    }

    @Test
    void exportsOneSvgPerLayer() throws IOException {
        CADRenderer renderer = registry.getRendererForFile(DRAWING);
        SVGUtils.SVGCadDescriptor descriptor = new SVGGenerator().generate(renderer, LAYERS, false, name -> dir.resolve("svg").resolve(name + ".svg"));

        // 80 is the width of the drawing's bounds.
        assertEquals(80, descriptor.width);
        assertEquals(List.of(LAYERS), List.copyOf(descriptor.layers.keySet()));
        String walls = Files.readString(dir.resolve("svg/Walls.svg"));
        // SVG y runs down from the top: the wall line at y 0 to -40 in the CAD bounds appears at
        // 60 and 20, shifted by the drawing's height of 60.
        assertTrue(walls.startsWith("\t<line x1=\"0\" y1=\"60\" x2=\"30\" y2=\"20\"></line>\n\t<polygon points=\"0,60 10,60 10,50 0,50 \"></polygon>\n"));
        assertTrue(Files.readString(dir.resolve("svg/Round.svg")).startsWith("\t<path d=\"M 60 10 C "));
        assertEquals("#ff0000", descriptor.layers.get("Walls").color);
        // A stroke-only layer has fill "none", while a filled layer's fill is its colour in
        // #rrggbb form.
        assertEquals("none", descriptor.layers.get("Walls").fill);
        assertEquals("#00ff00", descriptor.layers.get("Fill").fill);

        // Only the listed layer is written, and the true flag inverts its fill colour.
        SVGUtils.SVGCadDescriptor inverted = new SVGGenerator().generate(renderer, new String[]{"Fill"}, true, name -> dir.resolve(name + ".svg"));
        assertEquals(SVGUtils.svgColor(CAD.invert(Color.GREEN)), inverted.layers.get("Fill").fill);
    }

    /**
     * Writes a header string, a version, four zero doubles, one command byte, the layer name
     * "Walls", an 'L' and a shape count of -1, then returns the message that loading it throws.
     */
    private static String loadError(String header, int version, char command) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(out)) {
            data.writeUTF(header);
            data.writeInt(version);
            for (int i = 0; i < 4; i++) {
                data.writeDouble(0);
            }
            data.writeByte(command);
            data.writeUTF("Walls");
            data.writeByte('L');
            data.writeInt(-1);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return assertThrows(RuntimeException.class, () -> CADLoader.load(new ByteArrayInputStream(out.toByteArray()))).getMessage();
    }

    private static BufferedImage image(Consumer<Graphics2D> painter) {
        // Same size as the render calls, so all of the drawing can land in it; a new TYPE_INT_RGB
        // image starts all black.
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        painter.accept(g);
        g.dispose();
        return image;
    }

    private static boolean hasPixel(BufferedImage image, Color color) {
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // getRGB carries alpha in its top byte, so both sides are masked to RGB; only
                // exact matches count, so blended edge pixels never match.
                if ((image.getRGB(x, y) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF)) {
                    return true;
                }
            }
        }
        return false;
    }
}
