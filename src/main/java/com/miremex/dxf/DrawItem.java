/*
 * Holds one drawable element, a DrawType plus its ordered DrawPoints, and computes its length
 * along the point sequence.
 */
package com.miremex.dxf;

import java.util.Collections;
import java.util.List;

public class DrawItem {
    private final DrawType type;
    private List<DrawPoint> value;

    DrawItem(DrawType t, List<DrawPoint> v) {
        type = t;
        // The list is stored as given, so reverse and the getter share it with the caller.
        value = v;
    }

    public DrawType getType(){return type;}
    public List<DrawPoint> getValue(){return value;}
    public void reverse(){Collections.reverse(value);}
    public void setValue(List<DrawPoint> v){value = v;}

    public double getLength() {
        return getLength(value);
    }

    /**
     * Sums getDistance over each consecutive pair of points; an empty or single-point list gives
     * 0.
     */
    private static double getLength(List<DrawPoint> pl) {
        double length = 0;
        for (int i = 0; i < pl.size() - 1; i++) {
            DrawPoint t0 = pl.get(i);
            DrawPoint t1 = pl.get(i + 1);
            length += t0.getDistance(t1);
        }
        return length;
    }
}
