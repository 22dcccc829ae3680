package app.geo;

import android.location.Location;

import map.LatLng2;

public class CoordinateConverter {

    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * 引数の順序を入れ替えて座標点を作成します。
     *
     * @param x X座標
     * @param y Y座標
     * @return 座標点
     */
    public LatLng2 toLatLng(double x, double y) {
        return new LatLng2(y, x);
    }

    /**
     * toLatLng の逆変換です。x を経度、y を緯度とする Location を返します。
     *
     * @param latLng 位置
     * @return 変換後の位置
     */
    public Location toLocation(LatLng2 latLng) {

        Location location = new Location("");

        double latitude = latLng.y;
        double longitude = latLng.x;

        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
