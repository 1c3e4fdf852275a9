/*
 * Holds the ordered DrawGroups that make up one layer's drawable output.
 */
package com.miremex.dxf;

import java.util.ArrayList;
import java.util.List;

public class DrawLayer {
    private List<DrawGroup> groups = new ArrayList<>();

    /**
     * Keeps the caller's list itself, so add writes into it; a null list makes add and size throw.
     */
    public DrawLayer(List<DrawGroup> items){
        groups = items;
    }

    public DrawLayer(DrawGroup group) {
        groups = new ArrayList<>();
        groups.add(group);
    }

    public DrawLayer() {
    }

    public void add(DrawGroup group) {
        groups.add(group);
    }

    public List<DrawGroup> getGroups() {
        return groups;
    }

    public int size() {
        return groups.size();
    }
}
