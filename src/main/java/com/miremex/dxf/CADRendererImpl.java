/*
 * Loads a DXF or DWG drawing through the caff library, converts it to Java2D rich shapes, regroups
 * them by layer and draws them onto a Graphics2D scaled to fit a target size. The constructor does
 * all the setup: it loads the file, converts it, collects shapes per layer, wraps each layer group
 * in a LayerToggledRichShape registered with the visibility manager, and puts the wrappers under
 * rootGroup. render, the colour lookup and the element counts later read the per-layer groups
 * through toggledLayerMap. Element counts are cached per layer by whichever of render or
 * getElementNumber reaches that layer first.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

class CADRendererImpl implements CADRenderer {

    /**
     * Set true only as the constructor's last step, so an IllegalArgumentException anywhere
     * earlier leaves it false and isValid reports the renderer as unusable.
     */
    private boolean valid = false;
    private Drawing dxfFile;
    private final List<String> layerNames = new ArrayList<>();
    /**
     * Keyed by the layer names the collector reports; each wrapper's group is the single source
     * for that layer's colour, element count and drawing.
     */
    protected final Map<String, LayerToggledRichShape> toggledLayerMap = new HashMap<>();
    protected RichShapeGroup rootGroup;
    private SimpleGraphicsShapeDrawer drawer;
    private SimpleLayerVisibilityManager mgr;
    /**
     * Holds the first count computed for each layer, whether by render or getElementNumber;
     * neither path overwrites an existing entry.
     */
    private final Map<String, Long> layerElementsCounter = new ConcurrentSkipListMap<>();
    /**
     * Bounds of the whole converted drawing, taken before the shapes are regrouped by layer.
     */
    private Rectangle2D allShapeBounds;

    CADRendererImpl(String filename) {
        try {
            RichShapeCreator shapeCreator = new RichShapeCreator();
            ShapeConverter converter = new ShapeConverter(shapeCreator);
            setupConverter(converter);
            try {
                dxfFile = BasicAcDrawingLoader.PACKED_DXF_DWG.load(filename, DefaultAcSettings.DEFAULT_SETTINGS, null, null);
            } catch (Exception e) {
                // A load failure whose message mentions UNKNOWN is rethrown with a hint about
                // supported format versions, and any other failure is wrapped as is; both escape
                // the constructor, because only IllegalArgumentException is caught below.
                if (e.getMessage() != null && e.getMessage().contains("UNKNOWN")) {
                    throw new RuntimeException("DXF format error. Consider converting the file to a supported format (2010 or older version) in any external application.", e);
                }
                throw new RuntimeException(e);
            }
            Model model = new MinimalisticModel(dxfFile);
            // The manager must exist before the layer loop, which registers each layer wrapper as
            // its listener.
            this.mgr = new SimpleLayerVisibilityManager(model);
            converter.convert(dxfFile);
            // The cast requires the converter's root to be a RichShapeGroup; any other type throws
            // ClassCastException out of the constructor.
            RichShapeGroup convertedGroup = (RichShapeGroup) converter.getRoot();

            allShapeBounds = convertedGroup.getBounds2D();

            LineStyle defaultLineStyle = new LineStyle(dxfFile.getDefaultLineType(), dxfFile.getGlobalLtScale());

            LayerRichShapeCollector collector = new LayerRichShapeCollector(model.getDefaultLayer(), defaultLineStyle);
            // Splits the converted shapes into one RichShapeGroup per layer name; the names array
            // fixes the order in which layers are added to rootGroup.
            convertedGroup.collectTo(collector);
            Map<String, RichShapeGroup> layerMap = collector.getLayerMapping();
            Collections.addAll(layerNames, collector.getLayerNames());

            rootGroup = new RichShapeGroup(false);

            for (String layerName : layerNames) {
                RichShapeGroup layerGroup = layerMap.get(layerName);
                // Expects the layer map to hold a group for every name the collector returned; a
                // missing entry would throw NullPointerException at getLayer.
                LayerToggledRichShape layerToggle = new LayerToggledRichShape(layerGroup, layerGroup.getLayer());
                mgr.addLayerVisibilityChangeListener(layerToggle);
                rootGroup.addShape(layerToggle);
                toggledLayerMap.put(layerName, layerToggle);
            }
            rootGroup.minimizeMemoryUsage();

            // Loader messages are echoed to the console, with warnings going to standard error and
            // all others to standard output.
            for (AcReporter.Message message : dxfFile.getMessages()) {
                if (message.isWarning()) {
                    System.err.println(message.getText());
                } else {
                    System.out.println(message.getText());
                }
            }
            valid = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public DrawLayer getElements(String layerName, double flatness) {
        return new DrawLayer(Collections.emptyList());
    }

    void setupConverter(ShapeConverter converter) {
    }

    @Override
    public Integer getDefaultColorOfLayer(String layerName) {
        LayerToggledRichShape shape = toggledLayerMap.get(layerName);
        RichShapeGroup layerGroup = shape != null ? shape.wrappedGroup : null;
        int colorIndex;
        if (layerGroup != null) {
            AcLayer layer = layerGroup.getLayer();
            colorIndex = layer.getColorIndex();
            if (colorIndex == 0 || colorIndex > 255) {
                colorIndex = 7;
            }
        } else {
            colorIndex = 7;
        }

        // The result is an ARGB int with full alpha; the additions act as a bitwise OR as long as
        // each table entry is 0–255, so red 255, green 0, blue 0 yields 0xFFFF0000.
        return 0xFF000000 + (AcColors.red[colorIndex] << 16) + (AcColors.green[colorIndex] << 8) + AcColors.blue[colorIndex];
    }

    @Override
    public boolean isValid() {
        // True only when construction finished and the collector found at least one layer.
        if (valid && layerNames!= null && !layerNames.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Collection<String> getLayerNames() {
        return Collections.unmodifiableCollection(layerNames);
    }

    public LayerToggledRichShape layerToggledRichShape(String name) {
        // A null default makes this behave exactly like get.
        return toggledLayerMap.getOrDefault(name, null);
    }

    @Override
    public void render(Graphics2D graphics, int width, int height, Collection<String> layers, boolean invertDefaultColors, Collection<Integer> colors) {
        // Every known layer is put into the OnFrozen visibility state before anything is drawn.
        for (String name : toggledLayerMap.keySet()) {
            mgr.setLayerVisibility(name, Layer.Visibility.OnFrozen);
        }

        // Fit-to-size uses rootGroup's bounds, which the wrappers delegate to their groups
        // whatever the layer visibility.
        Rectangle2D boundingBox = rootGroup.getBounds2D();

        graphics.setStroke(new BasicStroke(0f));
        // Concatenating an identity transform leaves the graphics transform unchanged.
        graphics.transform(new AffineTransform());

        // Uses a uniform scale that keeps the aspect ratio: an 800x600 target and a 400x100 box
        // give min(2.0, 6.0) = 2.0, so the drawing fills the width.
        double scale = Math.min(width / boundingBox.getWidth(), height / boundingBox.getHeight());
        graphics.scale(scale, scale);
        // The translation comes after the scale, so it is in drawing units and moves the box's
        // corner onto the target's origin.
        graphics.translate(-boundingBox.getX(), -boundingBox.getY());

        // With no colour list, the whole root group is drawn through the library drawer; the
        // layers argument is ignored and no counts are recorded.
        if (colors == null) {
            drawer = new SimpleGraphicsShapeDrawer(graphics);
            rootGroup.draw(drawer);
            return;
        }

        // Colours are paired with layers by position, and drawing stops once the colours run out;
        // a layer that is not in the map still uses up its colour and gets no count.
        Iterator<Integer> it = colors.iterator();
        for (String layerName : layers) {
            if (!it.hasNext()) {
                return;
            }
            Integer colorInt = it.next();
            LayerToggledRichShape layer = toggledLayerMap.get(layerName);
            long elementCounter = 0;

            if (layer == null) {
                continue;
            }
            RichShapeGroup group = layer.wrappedGroup;
            for (Object obj : group.getShapes()) {
                if (obj instanceof RichShape) {
                    RichShape shape = (RichShape)obj;
                    Color color = shape.getColor();
                    // Precedence: an explicit colour wins, then the inverted shape colour if
                    // requested, then the shape's own colour; a null result keeps whatever colour
                    // the previous shape set.
                    if (colorInt != null) {
                        color = new Color(colorInt);
                    } else if (invertDefaultColors && color != null) {
                        color = getInvertedColor(color);
                    }
                    if (color != null) {
                        graphics.setColor(color);
                    }
                    // Dividing by the scale keeps lines one device unit wide after scaling; at
                    // scale 2.0 the stroke is 0.5 drawing units.
                    graphics.setStroke(new BasicStroke(1.0f / (float)scale));
                    GeneralPath path = new GeneralPath();
                    // The outline is taken untransformed, so the scale and translation already set
                    // on the graphics place it.
                    path.append(shape.getPathIterator(null), false);
                    graphics.draw(path);
                    elementCounter++;
                }
            }

            // putIfAbsent keeps the count from the first render, so later renders with other layer
            // lists or colours do not change it.
            layerElementsCounter.putIfAbsent(layerName, elementCounter);
        }
    }

    // Scales the color so that its luminance becomes 255 minus the original luminance.
    private static Color getInvertedColor(Color c) {
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        // Example: (100,100,100) gives v = 100, k = 155/100 = 1.55, and the result is
        // (155,155,155); white gives v = 255, k = 0 and becomes black.
        float v = 0.299f*r + 0.587f*g + 0.114f*b;
        // Pure black has zero luminance and would divide by zero below, so it maps straight to
        // white.
        if (v == 0) {
            return Color.WHITE;
        }
        // The clamp keeps k from going slightly negative through float rounding when v reaches
        // 255; each component is then capped at 255 and rounded by adding 0.5 before truncation.
        float k = Math.max(0.0f, (255.0f-v)/v);
        return new Color((int)(Math.min(255.0f,r*k)+0.5f),(int)(Math.min(255.0f,g*k)+0.5f),(int)(Math.min(255.0f,b*k)+0.5f));
    }

    @Override
    public Collection<AcReporter.Message> getMessages() {
        // dxfFile stays null when the load itself failed.
        if (dxfFile != null) {
            return dxfFile.getMessages();
        }
        return Collections.emptyList();
    }

    @Override
    public RichShapeGroup getRootShapeGroup() {
        return rootGroup;
    }

    @Override
    public RichShapeGroup getLayerGroup(String layerName) {
        LayerToggledRichShape l = toggledLayerMap.get(layerName);
        if (l != null) {
            return l.wrappedGroup;
        }
        return null;
    }

    /**
     * Wraps one layer's group: drawing, hit tests and path iteration pass through to the group
     * only while the layer is visible, but bounds always come from the group. It listens for
     * visibility changes and reports them as a shape change.
     */
    static class LayerToggledRichShape extends AbstractBasicRichShape implements LayerVisibilityChangeListener {
        private RichShapeGroup wrappedGroup;
        private Collection<RichShape> wrappedShapes;
        private AcLayer layer;
        /**
         * Set only when the group holds exactly one RichGeneralPath; otherwise it stays null.
         */
        private Color color;

        public LayerToggledRichShape(RichShapeGroup wrapped, AcLayer layer) {
            wrappedGroup = wrapped;
            borrowSettings(wrapped);
            this.layer = layer;
            wrappedGroup.addShapeChangeListener(this);
            wrappedShapes = wrappedGroup.getShapes();
            if (wrappedShapes.size() == 1) {
                Object shape = wrappedShapes.iterator().next();
                if (shape instanceof RichGeneralPath) {
                    RichGeneralPath path = (RichGeneralPath)shape;
                    this.color = path.getColor();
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

        public boolean isVisible() {
            return layer.isVisible();
        }

        @Override
        protected void fill(ShapeDrawer drawer) {
            wrappedGroup.drawFilled(drawer);
        }

        @Override
        protected void stroke(ShapeDrawer drawer) {
            wrappedGroup.drawStroked(drawer);
        }

        public boolean isLeaf() {
            return false;
        }

        /**
         * The copy wraps the transformed group with the same layer but is not registered with any
         * visibility manager.
         */
        public RichShape createTransformedCopy(AffineTransform at) {
            return new LayerToggledRichShape((RichShapeGroup) wrappedGroup.createTransformedCopy(at), layer);
        }

        public void collectTo(RichShapeCollector collector) {
            wrappedGroup.collectTo(collector);
        }

        protected void stroke(Graphics2D g2) {
            if (isVisible()) {
                SimpleGraphicsShapeDrawer drawer = new SimpleGraphicsShapeDrawer(g2);
                wrappedGroup.getShapes().forEach(drawer::stroke);
            }
        }

        protected void fill(Graphics2D g2) {
            if (isVisible()) {
                SimpleGraphicsShapeDrawer drawer = new SimpleGraphicsShapeDrawer(g2);
                wrappedGroup.getShapes().forEach(drawer::fill);
            }
        }

        public void draw(Graphics2D g2) {
            if (isVisible()) {
                SimpleGraphicsShapeDrawer drawer = new SimpleGraphicsShapeDrawer(g2);
                wrappedGroup.draw(drawer);
            }
        }

        public boolean contains(double x, double y) {
            if (isVisible() && wrappedGroup.contains(x, y)) {
                return true;
            }
            return false;
        }

        public boolean contains(double x, double y, double w, double h) {
            if (isVisible() && wrappedGroup.contains(x, y, w, h)) {
                return true;
            }
            return false;
        }

        public boolean intersects(double x, double y, double w, double h) {
            if (isVisible() && wrappedGroup.intersects(x, y, w, h)) {
                return true;
            }
            return false;
        }

        public Rectangle getBounds() {
            return wrappedGroup.getBounds();
        }

        public boolean contains(Point2D p) {
            if (isVisible() && wrappedGroup.contains(p)) {
                return true;
            }
            return false;
        }

        public Rectangle2D getBounds2D() {
            return wrappedGroup.getBounds2D();
        }

        public boolean contains(Rectangle2D r) {
            if (isVisible() && wrappedGroup.contains(r)) {
                return true;
            }
            return false;
        }

        public boolean intersects(Rectangle2D r) {
            if (isVisible() && wrappedGroup.intersects(r)) {
                return true;
            }
            return false;
        }

        public PathIterator getPathIterator(AffineTransform at) {
            // A hidden layer yields an empty path, so callers see no geometry rather than null.
            if (!isVisible()) {
                return new GeneralPath().getPathIterator(at);
            }
            return wrappedGroup.getPathIterator(at);
        }

        public PathIterator getPathIterator(AffineTransform at, double flatness) {
            if (!isVisible()) {
                return new GeneralPath().getPathIterator(at, flatness);
            }
            return wrappedGroup.getPathIterator(at, flatness);
        }

        public AcLayer getLayer() {
            return layer;
        }

        public void layerVisibilityChanged(LayerVisibilityManager mgr, AcLayer dxflayer, String layerName, boolean isVisible) {
            // Only a change to this wrapper's own layer triggers a shape change.
            if (dxflayer.equals(layer)) {
                shapeChanged();
            }
        }

        public void resetLayers(LayerVisibilityManager mgr) {
            shapeChanged();
        }

        public void minimizeMemoryUsage() {
            wrappedGroup.minimizeMemoryUsage();
        }

        public Rectangle2D getVisibleBounds() {
            // Returns null while hidden, unlike getBounds2D, which always reports the group's
            // bounds.
            return layer.isVisible() ? getBounds2D() : null;
        }

        /**
         * This overload does nothing, so visibility changes that arrive through it do not trigger
         * shapeChanged.
         */
        public void layerVisibilityChanged(LayerVisibilityManager manager, Layer changedLayer, Layer.Visibility visibility) {

        }
    }

    @Override
    public long getElementNumber(String layerName) {
        // Computed lazily and cached; if render has already stored a count for this layer, that
        // value is returned.
        return layerElementsCounter.computeIfAbsent(layerName, s -> calculateElements(s));
    }

    @Override
    public long getElementNumber(Collection<String> layers) {
        // Sums the counts of the given layers, so a layer named twice counts twice and an empty
        // collection gives 0.
        return layers.stream().mapToLong(s -> getElementNumber(s)).sum();
    }

    /**
     * Counts each direct entry of the layer group that is a RichShape, the same rule render uses;
     * an unknown layer counts as 0.
     */
    private long calculateElements(String layerName) {
        LayerToggledRichShape layer = toggledLayerMap.get(layerName);
        long elementCounter = 0;

        if (layer == null) {
            return 0;
        }
        RichShapeGroup group = layer.wrappedGroup;
        for (Object obj : group.getShapes()) {
            if (obj instanceof RichShape) {
                elementCounter++;
            }
        }

        return elementCounter;
    }

    @Override
    public Rectangle2D getShapeBounds() {
        // Fixed at construction before regrouping; render fits to rootGroup's bounds instead.
        return allShapeBounds;
    }
}
