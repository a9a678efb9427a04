/*
 * Converts between degrees and the logical pixels of a square Mercator world that is scale pixels
 * wide. x grows eastward from longitude -180, and y grows southward from the top.
 */
package jp.co.weltalin.android.maps;

/**
 * One layer of the map: its tile type and its scale, the world's width in logical pixels, on a
 * spherical Mercator projection.
 */
public class LayerInfo {
    public String type;
    public long scale;

    public LayerInfo(String type, long scale) {
        this.type = type;
        this.scale = scale;
    }

    /**
     * 論理座標から緯度経度へ
     */
    public Coordinate log2LatLon(DoublePoint p) {
        // Example at scale 512: x 384 gives 384 / 512 * 360 - 180 = 90 degrees.
        double lon = p.x / scale * 360d - 180d;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * p.y / scale))));
        return new Coordinate(lat, lon);
    }

    /**
     * 緯度経度から論理座標へ
     */
    public DoublePoint latLon2Log(Coordinate c) {
        double x = (c.longitude + 180d) / 360d * scale;
        double sin = Math.sin(Math.toRadians(c.latitude));
        // Latitude 0 gives sin 0, log 1 = 0 and y = scale / 2, which is the world's middle row.
        double y = (0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI)) * scale;
        return new DoublePoint(x, y);
    }
}
