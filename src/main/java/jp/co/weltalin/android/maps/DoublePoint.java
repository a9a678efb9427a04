/*
 * Mutable logical-pixel pair that LayerInfo produces and reads; MapCtl keeps the map centre in
 * one.
 */
package jp.co.weltalin.android.maps;

/**
 * A point in a layer's logical pixels.
 */
public class DoublePoint {
    public double x;
    public double y;

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
