/*
 * Integer microdegree pair, so 35.681236 degrees is stored as 35681236; MapCtl divides by 1E6 and
 * MapView rounds back.
 */
package jp.co.weltalin.android.maps;

/**
 * Latitude and longitude in microdegrees.
 */
public class GeoPoint {
    public int latitudeE6;
    public int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }
}
