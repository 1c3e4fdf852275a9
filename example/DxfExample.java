/*
 * Opens the drawing named by the first argument and writes its outputs into the directory named by
 * the second, creating that directory if needed. The registry supplies two renderers for the same
 * file. The first prints layer colours and element counts, paints all layers into a 400x300 PNG
 * and drives the SVG export. The second supplies the contour groups whose item lengths are summed.
 */
import com.miremex.dxf.CADRenderer;
import com.miremex.dxf.CADRendererRegistry;
import com.miremex.dxf.DrawGroup;
import com.miremex.dxf.DrawItem;
import com.miremex.dxf.SVGGenerator;
import com.miremex.engine.presentation.SVGUtils;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** Opens a DXF, prints its layers, draws it into a PNG, extracts its contours and writes one SVG per layer. */
public class DxfExample {
    public static void main(String[] args) throws Exception {
        CADRendererRegistry registry = new CADRendererRegistry();
        CADRenderer renderer = registry.getRendererForFile(args[0]);
        // An unopenable file ends the program before any output directory is made.
        if (renderer == null || !renderer.isValid()) {
            System.err.println("Cannot open the drawing " + args[0]);
            System.exit(1);
        }
        Path out = Files.createDirectories(Path.of(args[1]));
        // The array is built once, so the SVG export gets the same layer order that was printed.
        String[] layers = renderer.getLayerNames().toArray(new String[0]);
        for (String layer : layers) {
            // Masking keeps only the low 24 RGB bits, so an alpha byte never reaches the hex
            // output: 0xFFFF0000 prints as #ff0000.
            System.out.printf("layer %s: colour #%06x, %d elements%n", layer, renderer.getDefaultColorOfLayer(layer) & 0xFFFFFF, renderer.getElementNumber(layer));
        }

        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        renderer.render(g, image.getWidth(), image.getHeight(), renderer.getLayerNames(), false, null);
        g.dispose();
        ImageIO.write(image, "png", out.resolve("drawing.png").toFile());

        CADRenderer converter = registry.getConverterRendererForFile(args[0]);
        for (String layer : converter.getLayerNames()) {
            List<DrawGroup> groups = converter.getElements(layer, 0.01).getGroups();
            // The per-layer length is the sum of every item of every group.
            double length = groups.stream().flatMap(group -> group.getItems().stream()).mapToDouble(DrawItem::getLength).sum();
            System.out.printf("contours of %s: %d groups, length %.2f%n", layer, groups.size(), length);
        }

        // Each layer name maps to a file in the output directory, e.g. layer walls goes to
        // out/walls.svg.
        SVGUtils.SVGCadDescriptor descriptor = new SVGGenerator().generate(renderer, layers, false, layer -> out.resolve(layer + ".svg"));
        System.out.printf("SVG size %.2f x %.2f%n", descriptor.width, descriptor.height);
        // The layers map is a LinkedHashMap, so lines appear in writing order.
        descriptor.layers.forEach((layer, svg) -> System.out.printf("SVG %s: colour %s, fill %s%n", layer, svg.color, svg.fill));
    }
}
