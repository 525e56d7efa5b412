/*
 * Builds the convex hull of a list of coordinates with a Graham scan when it is constructed.
 * Latitude is used as the first axis and longitude as the second. getPoints then exposes the hull
 * stack.
 */
package com.solmero.consia.location.geometry;

import com.solmero.consia.location.LatLng;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

public class ConvexHull {
    private Stack<HullPoint> hull = new Stack<HullPoint>();
    private HullPoint[] points;

    public ConvexHull(List<? extends LatLng> points) {
        this.points = new HullPoint[points.size()];
        for (int i = 0; i < points.size(); i++) {
            this.points[i] = new HullPoint(points.get(i));
        }
        create();
    }

    private void create() {
        int N = points.length;
        Arrays.sort(points);
        // The natural order puts the pivot first (lowest longitude, then highest latitude). The
        // rest is then sorted by turn direction around the pivot, with collinear ties ordered
        // nearest first.
        Arrays.sort(points, 1, N, points[0].ccwCompare());

        hull.push(points[0]);
        int k1;
        for (k1 = 1; k1 < N; k1++)
            if (!points[0].equals(points[k1])) break;
        // With every point equal to the pivot, the hull is that single point. An empty list throws
        // from the range sort above.
        if (k1 == N) return; // all points equal
        int k2;
        for (k2 = k1 + 1; k2 < N; k2++)
            if (HullPoint.ccw(points[0], points[k1], points[k2]) != 0) break;
        // Pushes the farthest point collinear with the pivot and the first distinct point. If all
        // points are collinear, the hull ends as just these two.
        this.hull.push(points[k2 - 1]);

        for (int i = k2; i < N; i++) {
            HullPoint top = hull.pop();
            // Pops points while the turn to the new point is not strictly counter-clockwise, so
            // collinear points are left off the hull.
            while (HullPoint.ccw(top, hull.peek(), points[i]) <= 0) {
                top = hull.pop();
            }
            hull.push(top);
            hull.push(points[i]);
        }
    }

    public Collection<LatLng> getPoints() {
        // Iterates from the bottom of the stack, so the pivot comes first and the hull points
        // follow in scan order; the elements are still HullPoint objects.
        Stack<LatLng> hull = new Stack<LatLng>();
        for(HullPoint point: this.hull) {
            hull.push(point);
        }
        return hull;
    }

}
