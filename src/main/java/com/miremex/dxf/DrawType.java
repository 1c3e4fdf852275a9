/*
 * Lists the kinds of geometry an item can carry: open or closed polylines, points and curves.
 */
package com.miremex.dxf;

public enum DrawType {
    POLYLINE, CLOSED_POLYLINE, POINT, CURVE
}
