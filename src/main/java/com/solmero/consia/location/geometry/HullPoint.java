/*
 * A coordinate with the orientation test and the two orderings a Graham scan needs. The natural
 * order finds the pivot, and a comparator bound to a given point sorts the others by angle around
 * it. ccw gives the sign of twice the triangle area, with latitude as x and longitude as y.
 */
package com.solmero.consia.location.geometry;

import com.solmero.consia.location.LatLng;

import java.util.Comparator;

class HullPoint extends LatLng implements Comparable<HullPoint> {
    /**
     * Each instance has its own comparator, and that comparator uses the instance as its origin.
     */
    private final Comparator<HullPoint> CCW = new CCWComparator();

    private class CCWComparator implements Comparator<HullPoint> {
        public int compare(HullPoint p1, HullPoint p2) {
            // Orders by the turn from the origin through p1 to p2. When the three are collinear,
            // it falls back to squared distance from the origin, so the nearer point comes first.
            int dxp = HullPoint.ccw(HullPoint.this, p1, p2);
            int d;
            if (dxp == -1) d = -1;
            else if (dxp == 1) d = 1;
            else {
                double dx, dy;
                dx = p1.latitude - HullPoint.this.latitude;
                dy = p2.latitude - HullPoint.this.latitude;
                double dxcopy = p1.longitude - HullPoint.this.longitude;
                double dycopy = p2.longitude - HullPoint.this.longitude;
                if (dx * dx + dxcopy * dxcopy < dy * dy + dycopy * dycopy) d = -1;
                else if (dx * dx + dxcopy * dxcopy > dy * dy + dycopy * dycopy) d = 1;
                else d = 0;
            }
            return d;
        }
    }

    HullPoint(double latitude, double longitude) {
        super(latitude, longitude);
    }

    HullPoint(LatLng latLng) {
        super(latLng);
    }

    public Comparator<HullPoint> ccwCompare() {
        return CCW;
    }

    public static int ccw(HullPoint a, HullPoint b, HullPoint c) {
        // Example: a=(0,0), b=(1,0), c=(0,1) gives 1*1 - 0*0 = 1, so the result is 1. Collinear
        // points give 0.
        double area2 = (b.latitude - a.latitude) * (c.longitude - a.longitude) - (b.longitude - a.longitude) * (c.latitude - a.latitude);
        if (area2 < 0) return -1;
        else if (area2 > 0) return 1;
        else return 0;
    }

    @Override
    public int compareTo(HullPoint that) {
        int i = 0;
        if (this.longitude < that.longitude) i = -1;
        else if (this.longitude > that.longitude) i = 1;
        else if (this.latitude > that.latitude) i = -1;
        else if (this.latitude < that.latitude) i = 1;
        return i;
    }
}
