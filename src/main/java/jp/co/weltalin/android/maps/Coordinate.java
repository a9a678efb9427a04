/*
 * Mutable degree pair that LayerInfo converts to and from logical pixels, and MapView to
 * microdegrees.
 */
package jp.co.weltalin.android.maps;

/**
 * Latitude and longitude in degrees.
 */
public class Coordinate {
    public double latitude;
    public double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
