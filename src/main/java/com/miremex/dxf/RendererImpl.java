/*
 * Loads a DXF/DWG drawing, converts it into caff rich shapes and exposes them per layer for
 * drawing into a Graphics2D and for counting. The constructor does all the work up front: it
 * converts the whole drawing, splits the result by layer, wraps each layer group in a
 * LayerToggledRichShape registered with a visibility manager, and adds the wrappers to rootGroup.
 * render sets layer visibility through that manager, fits the root bounds into the target area and
 * then draws either the whole root group or each chosen layer in a caller-given colour. Per-layer
 * counts are cached in layerElementsCounter, which render and getElementNumber both fill.
 */
package com.miremex.dxf;

import de.caff.ac.AcReporter;
import de.caff.ac.BasicAcDrawingLoader;
import de.caff.ac.DefaultAcSettings;
import de.caff.ac.Drawing;
import de.caff.ac.db.AcColors;
import de.caff.ac.db.AcLayer;
import de.caff.ac.db.Layer;
import de.caff.ac.db.LineStyle;
import de.caff.ac.model.MinimalisticModel;
import de.caff.ac.model.Model;
import de.caff.ac.model.java2d.ShapeConverter;
import de.caff.ac.model.java2d.rich.AbstractBasicRichShape;
import de.caff.ac.model.java2d.rich.LayerRichShapeCollector;
import de.caff.ac.model.java2d.rich.RichGeneralPath;
import de.caff.ac.model.java2d.rich.RichShape;
import de.caff.ac.model.java2d.rich.RichShapeCollector;
import de.caff.ac.model.java2d.rich.RichShapeCreator;
import de.caff.ac.model.java2d.rich.RichShapeGroup;
import de.caff.ac.model.java2d.rich.ShapeDrawer;
import de.caff.ac.model.java2d.rich.SimpleGraphicsShapeDrawer;
import de.caff.ac.view.LayerVisibilityChangeListener;
import de.caff.ac.view.LayerVisibilityManager;
import de.caff.ac.view.SimpleLayerVisibilityManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RendererImpl implements Renderer {

    /**
     * Set to true only as the constructor's last step, so a failure before that leaves the
     * renderer invalid.
     */
    private boolean valid = false; // if the file could not be loaded then not valid
    Drawing dxfFile;  // the object holding all file contents
    /**
     * Holds the names in the order the layer collector returns them, which is also the order
     * rootGroup is built in.
     */
    ArrayList<String> layerNames = new ArrayList<String>();
    /**
     * Name-to-wrapper lookup used by every per-layer method; a missing key means the name is not a
     * layer of this drawing.
     */
    Map<String, LayerToggledRichShape> toggledLayerMap = new HashMap<>();
    RichShapeGroup rootGroup;
    /**
     * Assigned only by render when no user colours are given.
     */
    SimpleGraphicsShapeDrawer drawer;
    /**
     * Receives the per-layer visibility set by render; every wrapper is registered on it as a
     * listener.
     */
    private SimpleLayerVisibilityManager mgr;
    /**
     * Shared by render and getElementNumber; both insert only when the key is absent, so whichever
     * runs first for a layer fixes its count.
     */
    Map<String, Long> layerElementsCounter = new HashMap<>();
    /**
     * Bounds of the whole converted drawing, taken before it is split into layers and never
     * recomputed.
     */
    private Rectangle2D allShapeBounds;

    /**
     * Load failures are rethrown as RuntimeException and escape the constructor, while an
     * IllegalArgumentException raised elsewhere in the setup is caught and leaves the instance
     * invalid.
     */
    RendererImpl(String filename) {
        try {
            final RichShapeCreator creator = new RichShapeCreator();
            final ShapeConverter converter = new ShapeConverter(creator);
            // Runs inside this constructor, before any subclass field initialisers, so an override
            // must only configure the converter.
            setupConverter(converter);

            try {
                this.dxfFile = BasicAcDrawingLoader.PACKED_DXF_DWG.load(filename, DefaultAcSettings.DEFAULT_SETTINGS, null, null);
            } catch (Exception ex) {
                // A loader message containing UNKNOWN is turned into a hint about unsupported DXF
                // versions; any other failure is wrapped as it is.
                if (ex.getMessage() != null && ex.getMessage().contains("UNKNOWN")){
                    throw new RuntimeException("DXF format error. Consider converting the file to a supported format (2010 or older version) in any external application.", ex);
                }
                throw new RuntimeException(ex);
            }
            final Model model = new MinimalisticModel(this.dxfFile);
            this.mgr = new SimpleLayerVisibilityManager(model);

            converter.convert(this.dxfFile);
            final RichShapeGroup convertedGroup = (RichShapeGroup) converter.getRoot();

            allShapeBounds = convertedGroup.getBounds2D();

            // Collect the RichShapeGroup for all layers
            final LineStyle defaultLineStyle = new LineStyle(this.dxfFile.getDefaultLineType(), this.dxfFile.getGlobalLtScale());
            // The library collector sorts shapes into one group per layer; layerMapping and the
            // layer names below both come from this collector.
            final LayerRichShapeCollector collector = new LayerRichShapeCollector(model.getDefaultLayer(), defaultLineStyle);
            convertedGroup.collectTo(collector);
            final Map<String, RichShapeGroup> layerMapping = collector.getLayerMapping();

            // Collect the layer names
            Collections.addAll(layerNames, collector.getLayerNames());

            // Create RichShapeGroup with rich shapes cached drawing support as in RichLayerDrawingComponent
            this.rootGroup = new RichShapeGroup(false);
            for (final String layerName : layerNames) {
                final RichShapeGroup group = layerMapping.get(layerName);
                // Each reported name is expected to have a group in layerMapping, since
                // group.getLayer() is called on it directly.
                final LayerToggledRichShape leaf = new LayerToggledRichShape(group, group.getLayer());
                // Registration lets visibility changes made through mgr reach this wrapper.
                mgr.addLayerVisibilityChangeListener(leaf);
                rootGroup.addShape(leaf);
                this.toggledLayerMap.put(layerName, leaf);
                // Diagnostic output only; getColor is non-null only for a layer holding a single
                // RichGeneralPath.
                System.out.println("Default color of " + layerName + " is " + (leaf.getColor() == null ? "not defined" : leaf.getColor()));
            }

            rootGroup.minimizeMemoryUsage();

            // Warnings go to stderr and other messages to stdout; all of them remain available
            // through getMessages.
            for (final AcReporter.Message message : this.dxfFile.getMessages()) {
                final String msgTxt = message.getText();
                if (message.isWarning()) {
                    System.err.println(msgTxt);
                } else {
                    System.out.println(msgTxt);
                }
            }
            this.valid = true;
            return;
        } catch (final IllegalArgumentException ex) {
            // !invalid is default

            ex.printStackTrace();
        }
    }

    /**
     * Overridden by the converting renderer; this implementation returns an empty layer
     * @return layer contour elements
     */
    @Override
    public DrawLayer getElements(final String layerName) {
        return new DrawLayer(Collections.emptyList());
    }

    /**
     * Hook run from the constructor before loading; this base version leaves the converter at its
     * defaults.
     */
    void setupConverter(ShapeConverter shapeConverter) {

    }

    /**
     * Returns Integer with java-style color (alpha channel in first byte)
     * @param layerName
     * @return
     */
    @Override
    public Integer getDefaultColorOfLayer(final String layerName) {
        final LayerToggledRichShape layerShape = toggledLayerMap.get(layerName);
        final RichShapeGroup group = layerShape != null ? layerShape.wrappedGroup : null;
        // Index 7 is used for an unknown layer and whenever the layer's index is 0 or above 255.
        short index = 7; // 7 in AutoCAD is black/white
        if (group != null) {
            final AcLayer l = group.getLayer();
            index = l.getColorIndex();
            if (index == 0 || index > 255) index = 7; // special case
        }
        // Packs alpha 0xFF and the three table bytes into one ARGB int; for example, entries 10,
        // 20 and 30 give 0xFF0A141E. Adding the lower bytes never carries into the alpha byte as
        // long as each entry is within 0..255.
        return 0xFF000000 + (AcColors.red[index] << 16) + (AcColors.green[index] << 8) + AcColors.blue[index];
    }

    public boolean isValid() {
        // False when loading failed or the drawing has no layers.
        return valid && layerNames != null && !layerNames.isEmpty();
    }

    public Collection<String> getLayerNames() {
        // Read-only view that reflects the live list.
        return Collections.unmodifiableCollection(layerNames);
    }

    public LayerToggledRichShape layerToggledRichShape(String layer) {
        return toggledLayerMap.getOrDefault(layer, null);
    }

    /**
     * Wraps one layer's group so that the layer's visibility flag gates Graphics2D drawing, hit
     * testing and path iteration, while bounds and collection pass straight through.
     */
    static class LayerToggledRichShape extends AbstractBasicRichShape implements LayerVisibilityChangeListener {

        private RichShapeGroup wrappedGroup;
        private Collection wrappedShapes;
        private AcLayer layer;
        /**
         * Set only when the wrapped group has exactly one shape and that shape is a
         * RichGeneralPath; otherwise it stays null.
         */
        private Color color;

        /**
         * Construct a new layer toggled rich shape.
         *
         * @param layer the layer.
         */
        public LayerToggledRichShape(final RichShapeGroup wrapped, final AcLayer layer) {
            this.wrappedGroup = wrapped;
            this.borrowSettings(wrapped);
            this.layer = layer;
            this.wrappedGroup.addShapeChangeListener(this);
            this.wrappedShapes = this.wrappedGroup.getShapes();
            if (wrappedShapes.size() == 1) {
                final Object singleShape = wrappedShapes.iterator().next();
                if (singleShape instanceof RichGeneralPath) {
                    color = ((RichGeneralPath) singleShape).getColor();
                }
            }
        }

        @Override
        public Color getColor() {
            return color;
        }

        RichShapeGroup getWrappedGroup() {
            return wrappedGroup;
        }

        /**
         * {@inheritDoc}
         */
        public boolean isVisible() {
            // Read live from the layer object, so no state here has to be updated when visibility
            // changes.
            return this.layer.isVisible();
        }

        /**
         * {@inheritDoc}
         */
        public boolean isLeaf() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RichShape createTransformedCopy(final AffineTransform at) {
            // The copy wraps a transformed copy of the group but keeps the same layer object, so
            // it still follows that layer's visibility.
            return new LayerToggledRichShape((RichShapeGroup) this.wrappedGroup.createTransformedCopy(at), this.layer);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void collectTo(final RichShapeCollector c) {
            this.wrappedGroup.collectTo(c);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void stroke(final Graphics2D g) {
            // A hidden layer draws nothing; each call builds a new drawer around the given
            // Graphics2D.
            if (this.isVisible()) {
                final SimpleGraphicsShapeDrawer drawer = new SimpleGraphicsShapeDrawer(g);
                this.wrappedGroup.getShapes().forEach(drawer::stroke);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void fill(final Graphics2D g) {
            if (this.isVisible()) {
                final SimpleGraphicsShapeDrawer drawer = new SimpleGraphicsShapeDrawer(g);
                this.wrappedGroup.getShapes().forEach(drawer::fill);
            }
        }

        /**
         * {@inheritDoc}
         */
        public void draw(final Graphics2D g) {
            if (this.isVisible()) {
                final SimpleGraphicsShapeDrawer drawer = new SimpleGraphicsShapeDrawer(g);
                this.wrappedGroup.draw(drawer);
            }
        }

        /**
         * {@inheritDoc}
         */
        public boolean contains(final double x, final double y) {
            return (this.isVisible() && this.wrappedGroup.contains(x, y));
        }

        /**
         * {@inheritDoc}
         */
        public boolean contains(final double x, final double y, final double w, final double h) {
            return (this.isVisible() && this.wrappedGroup.contains(x, y, w, h));
        }

        /**
         * {@inheritDoc}
         */
        public boolean intersects(final double x, final double y, final double w, final double h) {
            return (this.isVisible() && this.wrappedGroup.intersects(x, y, w, h));
        }

        /**
         * {@inheritDoc}
         */
        public Rectangle getBounds() {
            // Bounds are reported even when the layer is hidden; getVisibleBounds is the
            // visibility-aware variant.
            return this.wrappedGroup.getBounds();
        }

        /**
         * {@inheritDoc}
         */
        public boolean contains(final Point2D p) {
            return (this.isVisible() && this.wrappedGroup.contains(p));
        }

        /**
         * {@inheritDoc}
         */
        public Rectangle2D getBounds2D() {
            return this.wrappedGroup.getBounds2D();
        }

        /**
         * {@inheritDoc}
         */
        public boolean contains(final Rectangle2D r) {
            return (this.isVisible() && this.wrappedGroup.contains(r));
        }

        /**
         * {@inheritDoc}
         */
        public boolean intersects(final Rectangle2D r) {
            return (this.isVisible() && this.wrappedGroup.intersects(r));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PathIterator getPathIterator(final AffineTransform at) {
            if (!this.isVisible()) {
                // A hidden layer yields an iterator over an empty path, which is done at once, so
                // path consumers see no segments.
                return new GeneralPath().getPathIterator(at); // return empty pi
            } else {
                return this.wrappedGroup.getPathIterator(at);
            }
        }

        /**
         * {@inheritDoc}
         */
        public PathIterator getPathIterator(final AffineTransform at, final double flatness) {
            if (!this.isVisible()) {
                return new GeneralPath().getPathIterator(at, flatness); // return empty pi
            } else {
                return this.wrappedGroup.getPathIterator(at, flatness);
            }
        }

        /**
         * <p>Getter for the field <code>layer</code>.</p>
         *
         * @return a {@link AcLayer} object.
         */
        public AcLayer getLayer() {
            return this.layer;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void layerVisibilityChanged(
                final LayerVisibilityManager mgr,
                final AcLayer layer,
                final String key,
                final boolean value)
        {
            // Changes to other layers are ignored; for this layer, shapeChanged tells listeners
            // that the drawn result may differ.
            if (layer.equals(this.layer)) {
                this.shapeChanged();
            }
        }

        public void layerVisibilityChanged(final LayerVisibilityManager mgr, final Layer layer, final Layer.Visibility newValue) {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void resetLayers(final LayerVisibilityManager mgr) {
            // A reset can touch any layer, so this wrapper always reports a change.
            this.shapeChanged();
        }

        /**
         * {@inheritDoc}
         */
        public void minimizeMemoryUsage() {
            this.wrappedGroup.minimizeMemoryUsage();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Rectangle2D getVisibleBounds() {
            // Returns null rather than an empty rectangle for a hidden layer.
            return this.layer.isVisible() ? this.getBounds2D() : null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void fill(final ShapeDrawer drawer) {
            // Unlike the Graphics2D variants, the two ShapeDrawer variants delegate without
            // checking isVisible.
            this.wrappedGroup.drawFilled(drawer);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void stroke(final ShapeDrawer drawer) {
            this.wrappedGroup.drawStroked(drawer);
        }
    }

    /**
     * Utility for Java AWT pseudo-inversion of colors based on the color's luminance
     *
     * @param color
     * @return
     */

    private static Color getInvertedColor(Color color) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        // The weights add up to 1, so a gray (v,v,v) has lum v.
        float lum = 0.299f * r + 0.587f * g + 0.114f * b;
        if (lum == 0f) {
            return Color.WHITE; // special case of absolute black
        }
        // k maps lum to about 255 - lum: gray (100,100,100) has lum 100 and k 1.55, giving
        // (155,155,155), and white gives k near 0, which makes it black. The max keeps k from
        // going below zero when float rounding puts lum just above 255.
        float k = Math.max(0f, (255f - lum) / lum);
        // Each channel is clamped to 255 and rounded half up, so for saturated colours the
        // result's luminance can differ from 255 - lum.
        r = (int) (Math.min(255f, r * k) + 0.5f);
        g = (int) (Math.min(255f, g * k) + 0.5f);
        b = (int) (Math.min(255f, b * k) + 0.5f);

        return new Color(r, g, b);
    }

    @Override
    public void render(Graphics2D g, int width, int height, Collection<String> selectedElements, boolean invertColors) {
        // Passing null colours means the whole root group is drawn with the shapes' own colours
        // and invertColors has no effect.
        render(g, width, height, selectedElements, invertColors, null);
    }

    /**
     * Renders to the java.awt.Graphics
     *
     * @param g
     * @param width            requested area width
     * @param height           requested area height
     * @param userDefinedLayerColors
     */
    @Override
    public void render(Graphics2D g, int width, int height, Collection<String> layerList, boolean invertColors, Collection<Integer> userDefinedLayerColors) {
        // Every known layer is set: listed names become OnFrozen and all others Off; listed names
        // that are not layers are ignored here.
        for (String name : this.toggledLayerMap.keySet()) {
            mgr.setLayerVisibility(name, layerList.contains(name) ? Layer.Visibility.OnFrozen : Layer.Visibility.Off);
        }
        Rectangle2D bb = rootGroup.getBounds2D();
        g.setStroke(new BasicStroke(0f));
        g.transform(new AffineTransform());

        // scale to fit the bounds into the target area
        final double scaleFactor = Math.min(width / bb.getWidth(), height / bb.getHeight());
        g.scale(scaleFactor, scaleFactor);
        // Applied after the scale, so the translation is in drawing units and moves the bounds'
        // minimum corner to the origin.
        g.translate(-bb.getX(), -bb.getY());

        // With no user colours, each wrapper's own visibility check decides what is drawn, and
        // shapes keep their own colours.
        if (userDefinedLayerColors == null) {
            this.drawer = new SimpleGraphicsShapeDrawer(g);
            rootGroup.draw(drawer);
        } else {
            RichShape shape;
            Iterator<Integer> colorIt = userDefinedLayerColors.iterator();
            // Colours pair with layerList by position and drawing stops when they run out: layers
            // A, B and C with colours [c1, null] draw A in c1, B in its shapes' own colours, and
            // skip C. A name that is not a layer still uses up its colour.
            for (String layerName : layerList) {
                if (!colorIt.hasNext()) break;
                Integer layerColor = colorIt.next();
                LayerToggledRichShape layerShape = this.toggledLayerMap.get(layerName);
                long counter = 0;
                if (layerShape == null) continue;
                for (Object obj : layerShape.wrappedGroup.getShapes()) {
                    if (!(obj instanceof RichShape)) continue;
                    shape = (RichShape) obj;
                    Color color = shape.getColor();
                    // A non-null layer colour wins. Otherwise the shape's colour is inverted only
                    // if invertColors is set, and a shape with no colour keeps whatever colour g
                    // last had.
                    if (layerColor != null) {
                        color = new Color(layerColor.intValue());
                    } else if (invertColors && color != null) {
                        color = getInvertedColor(color);
                    }
                    if (color != null) {
                        g.setColor(color);
                    }
                    // Dividing by the scale keeps lines about one device unit wide; at scale 4 the
                    // stroke is 0.25 drawing units.
                    g.setStroke(new BasicStroke(1f / (float) scaleFactor));
                    final GeneralPath gp = new GeneralPath();
                    // The path is read with no transform, because the Graphics2D transform set
                    // above already does the fitting.
                    gp.append(shape.getPathIterator(null), false);
                    g.draw(gp);
                    counter++;
                }
                // Only the first count for a layer is cached; it counts RichShape entries, just as
                // calculateElements does.
                layerElementsCounter.putIfAbsent(layerName, counter);
            }
        }
    }

    /**
     * Gets the messages received from caff library about conversion problems
     *
     * @return
     */
    @Override
    public Collection getMessages() {
        // Empty when no drawing was loaded.
        if (dxfFile != null) {
            return dxfFile.getMessages();
        } else return Collections.emptyList();
    }

    /**
     * @return the RootShapeGroup of the file rich shape structure
     */
    public RichShapeGroup getRootShapeGroup() {
        return rootGroup;
    }

    /**
     * Returns vector group of a layer by its name
     *
     * @param layerName name of a layer according to CAFF
     * @return RichShapeGroup, null if not found
     */
    public RichShapeGroup getLayerGroup(String layerName) {
        final LayerToggledRichShape shape = this.toggledLayerMap.get(layerName);
        if (shape != null) {
            return shape.wrappedGroup;
        }
        return null;
    }

    /**
     * Returns number of visible contour elements of a layer by its name. To optimize, we suppose, that all layer elements are visible
     *
     * @param layerName
     * @return long number of elements
     */
    public long getElementNumber(String layerName) {
        // Counted once per layer and then cached; an unknown name caches 0.
        return layerElementsCounter.computeIfAbsent(layerName, this::calculateElements).longValue();
    }

    /**
     * Returns total number of visible contour elements of a list of layers by their names. To optimize, we suppose, that all layer elements are visible
     *
     * @param layerNames set of layer names
     * @return
     */
    @Override
    public long getElementNumber(Collection<String> layerNames) {
        // A name listed twice is counted twice.
        return layerNames.stream().mapToLong(this::getElementNumber).sum();
    }

    /**
     * Counts only entries that are RichShape, whatever the layer's visibility.
     */
    private long calculateElements(String layerName) {
        LayerToggledRichShape layerShape = this.toggledLayerMap.get(layerName);
        long counter = 0;
        if (layerShape == null) return 0;
        for (final Object obj : layerShape.wrappedGroup.getShapes()) {
            if (!(obj instanceof RichShape)) continue;
            counter++;
        }
        return counter;
    }

    @Override
    public Rectangle2D getShapeBounds() {
        // Fixed at load time from the full drawing, so it does not follow the layer selection
        // applied by render.
        return allShapeBounds;
    }

}
