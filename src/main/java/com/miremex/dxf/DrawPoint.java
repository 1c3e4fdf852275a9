/*
 * Immutable plane point with Euclidean distance: (0,0) to (3,4) gives 5.
 */
package com.miremex.dxf;

public class DrawPoint {
    public final double x;
    public final double y;

    public DrawPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getDistance(DrawPoint p) {
        return Math.hypot(p.x - x, p.y - y);
    }
}
