/*
 * Collects draw items in the order they are added; the group's end point comes from the last
 * item's point list.
 */
package com.miremex.dxf;

import java.util.ArrayList;
import java.util.List;

public class DrawGroup {
    private final List<DrawItem> items = new ArrayList<>();

    public void add(DrawItem item) {
        items.add(item);
    }

    public List<DrawItem> getItems() {
        return items;
    }

    /** The last point of the last item. */
    public DrawPoint getLastPoint() {
        // An empty group, or a last item with no points, throws here.
        List<DrawPoint> points = items.get(items.size() - 1).getValue();
        return points.get(points.size() - 1);
    }
}
