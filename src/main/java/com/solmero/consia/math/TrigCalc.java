/*
 * Computes geodesic quantities on latitude/longitude points: distance by one of three formulas,
 * polygon area, initial bearing and a centre point. Earth radius and the length of one degree of
 * latitude are converted at class load into every DistanceUnit and stored in static arrays indexed
 * by ordinal, and each instance reads the slot for its own unit. Trig goes through the injected
 * NativeMath at float precision, while atan2, acos and degree conversion use java.lang.Math in
 * double.
 */
package com.solmero.consia.math;

import com.solmero.consia.location.DistanceUnit;
import com.solmero.consia.location.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrigCalc {

	public static enum DistanceFunction {
		Haversine, Planar, GreatCircle
	}

	public static final double EARTH_RADIUS_METRES = 6378137d;
	/**
	 * Equals EARTH_RADIUS_METRES times π/180 (6378137 × 0.0174533 ≈ 111319.49), so a degree of arc
	 * times this value is the same as radians times the radius.
	 */
	public static final double METRES_PER_DEGREE_LATITUDE = 111319.49079327358d;

	private static double[] EARTH_RADIUS;
	private static double[] LENGTH_OF_ONE_DEGREE_LATITUDE;
	private static final double RAD_PER_DEG = Math.toRadians(1);
	static {
		setEarthRadius(EARTH_RADIUS_METRES, DistanceUnit.Metre);
		setLengthPerDegreeLatitude(METRES_PER_DEGREE_LATITUDE, DistanceUnit.Metre);
	}

	/**
	 * Converts the given length from its unit into each DistanceUnit and stores it at that unit's
	 * ordinal, assigning a fresh array rather than editing the old one.
	 */
	private static synchronized void setLengthPerDegreeLatitude(final double length, final DistanceUnit unit) {
		LENGTH_OF_ONE_DEGREE_LATITUDE = new double[DistanceUnit.values().length];
		for (DistanceUnit u : DistanceUnit.values()) {
			LENGTH_OF_ONE_DEGREE_LATITUDE[u.ordinal()] = unit.convert(length, u);
		}
	}

	private static synchronized void setEarthRadius(final double length, final DistanceUnit unit) {
		EARTH_RADIUS = new double[DistanceUnit.values().length];
		for (DistanceUnit u : DistanceUnit.values()) {
			EARTH_RADIUS[u.ordinal()] = unit.convert(length, u);
		}
	}

	public static TrigCalc create(NativeMath nativeMath, DistanceUnit distanceUnit, DistanceFunction distanceFunction) {
		return new TrigCalc(nativeMath, distanceUnit, distanceFunction);
	}

	private DistanceUnit distanceUnit;
	private DistanceFunction distanceFunction;

	private NativeMath nativeMath;

	/**
	 * Instances come only from create; unit, function and NativeMath have no setters, so they stay
	 * fixed for the instance's lifetime.
	 */
	private TrigCalc(final NativeMath nativeMath, final DistanceUnit distanceUnit, final DistanceFunction distanceFunction) {
		this.nativeMath = nativeMath;
		this.distanceUnit = distanceUnit;
		this.distanceFunction = distanceFunction;
	}

	public DistanceUnit getDistanceUnit() {
		return distanceUnit;
	}

	/**
	 * Every distance and area below is scaled by these per-unit values, so results come out in
	 * this instance's unit.
	 */
	public double getEarthRadius() {
		return EARTH_RADIUS[distanceUnit.ordinal()];
	}

	public double getLengthOneDegreeLatitude() {
		return LENGTH_OF_ONE_DEGREE_LATITUDE[distanceUnit.ordinal()];
	}

	public double getDistance(LatLng start, LatLng end) {
		double d;
		// Switching on a null distanceFunction throws NullPointerException; the default branch
		// falls back to the planar formula for any constant not listed.
		switch (distanceFunction) {
			case Haversine:
				d = haversineDistance(start, end);
				break;
			case Planar:
				d = planarDistance(start, end);
				break;
			case GreatCircle:
				d = greatCircleDistance(start, end);
				break;
			default:
				d = planarDistance(start, end);
				break;
		}

		return d;
	}

	public double haversineDistance(final LatLng start, final LatLng end) {
		float lat1 = (float) Math.toRadians(start.getLatitude());
		float lon1 = (float) Math.toRadians(start.getLongitude());
		float lat2 = (float) Math.toRadians(end.getLatitude());
		float lon2 = (float) Math.toRadians(end.getLongitude());

		// deltas
		float delta1 = lat2 - lat1;
		float delta2 = lon2 - lon1;

		// Haversine term: squared sine of half the latitude difference plus the cosine-weighted
		// squared sine of half the longitude difference.
		float a = nativeMath.sin((delta1) / 2) * nativeMath.sin((delta1) / 2) +
				nativeMath.cos(lat1) * nativeMath.cos(lat2) *
				nativeMath.sin((delta2) / 2) * nativeMath.sin((delta2) / 2);
		// For identical points a is 0, giving atan2(0, 1) = 0 and a distance of 0.
		double c = 2 * Math.atan2(nativeMath.sqrt(a), nativeMath.sqrt(1 - a));
		return getEarthRadius() * c;
	}

	/**
	 * Equirectangular approximation: the longitude difference is shrunk by the cosine of the mean
	 * latitude and combined with the latitude difference by Pythagoras; at the equator 1° of
	 * longitude is 0.01745 rad × 6378137 ≈ 111319 m.
	 */
	public double planarDistance(final LatLng start, final LatLng end) {
		float lat1 = (float) Math.toRadians(start.getLatitude());
		float lon1 = (float) Math.toRadians(start.getLongitude());
		float lat2 = (float) Math.toRadians(end.getLatitude());
		float lon2 = (float) Math.toRadians(end.getLongitude());

		float x = (lon2 - lon1) * nativeMath.cos((lat1 + lat2) / 2);
		float y = (lat2 - lat1);

		return getEarthRadius() * nativeMath.sqrt(x * x + y * y);
	}

	public double greatCircleDistance(final LatLng start, final LatLng end) {
		float lt1 = (float) Math.toRadians(start.getLatitude());
		float lt2 = (float) Math.toRadians(end.getLatitude());
		float lg1 = (float) Math.toRadians(start.getLongitude());
		float lg2 = (float) Math.toRadians(end.getLongitude());
		// Spherical law of cosines; clamping to [-1, 1] stops float rounding from pushing the
		// value past 1, where Math.acos would return NaN.
		float delta = (float) Math.acos(Math.max(-1f, Math.min(1f, nativeMath.sin(lt1) * nativeMath.sin(lt2) +
				nativeMath.cos(lt1) * nativeMath.cos(lt2) * nativeMath.cos(lg1 - lg2))));

		// Degrees times the length of one degree equals radians times the radius, so this matches
		// the other formulas' scale.
		return Math.toDegrees(delta) * getLengthOneDegreeLatitude();
	}

	// Planar approximation of the polygon area, suited to small areas.
	public double planarAreaOf(final List<? extends LatLng> ring) {
		double sum = 0;
		final double rad = getLengthOneDegreeLatitude();
		// Shoelace sum over points projected to linear x/y, with x shrunk by the cosine of each
		// point's own latitude; j wraps to 0 so the last vertex joins the first. An empty, one- or
		// two-point ring sums to 0, and a repeated closing point adds 0.
		for (int i = 0; i < ring.size(); i++) {
			final int j = (i + 1) % ring.size();
			final double xi = ring.get(i).getLongitude() * rad * nativeMath.cos((float) (ring.get(i).getLatitude() * RAD_PER_DEG));
			final double yi = ring.get(i).getLatitude() * rad;
			final double xj = ring.get(j).getLongitude() * rad * nativeMath.cos((float) (ring.get(j).getLatitude() * RAD_PER_DEG));
			final double yj = ring.get(j).getLatitude() * rad;
			sum += xi * yj - xj * yi;
		}
		// Taking the absolute value makes the area independent of clockwise or counter-clockwise
		// vertex order; the result is in square units of the instance's unit.
		return Math.abs(sum / 2);
	}

	public double bearing(final LatLng from, final LatLng to) {
		float lat1 = (float) Math.toRadians(from.getLatitude());
		float lat2 = (float) Math.toRadians(to.getLatitude());
		float deltaLong = (float) Math.toRadians(to.getLongitude() - from.getLongitude());

		float a = nativeMath.cos(lat1) * nativeMath.sin(lat2) - nativeMath.sin(lat1) * nativeMath.cos(lat2) * nativeMath.cos(deltaLong);
		float b = nativeMath.sin(deltaLong);

		// Adding 360 and taking % 360 maps atan2's (-180, 180] degrees into [0, 360), e.g. -90
		// becomes 270.
		return (Math.toDegrees(Math.atan2(b * nativeMath.cos(lat2), a)) + 360) % 360;
	}

	// Averages the points as 3D unit vectors and converts the mean back to a coordinate.
	public LatLng midPointOf(final Collection<? extends LatLng> coords) {
		// Null or empty input yields null; a single point is returned as the same instance rather
		// than a new LatLng.
		if (coords == null || coords.isEmpty()) {
			return null;
		}

		final List<LatLng> points = new ArrayList<LatLng>(coords);

		if (points.size() == 1) {
			return points.get(0);
		}

		double x = 0, y = 0, z = 0;
		final double size = points.size();

		for (final LatLng coord : points) {
			float lat1;
			float lon1;
			float a, b, c;

			lat1 = (float) Math.toRadians(coord.getLatitude());
			lon1 = (float) Math.toRadians(coord.getLongitude());
			a = nativeMath.cos(lat1) * nativeMath.cos(lon1);
			b = nativeMath.cos(lat1) * nativeMath.sin(lon1);
			c = nativeMath.sin(lat1);
			x += a;
			y += b;
			z += c;
		}

		x = x / size;
		y = y / size;
		z = z / size;

		// When the averaged vector is within 1e-9 of zero on every axis the points cancel out and
		// no direction exists, so null is returned.
		if (Math.abs(x) < 1.0E-9 && Math.abs(y) < 1.0E-9 && Math.abs(z) < 1.0E-9) {
			return null;
		}

		double centr_lon, hyp, centr_lat;

		// Only the ratios between components enter atan2, so the averaged vector need not be
		// normalized back to unit length.
		centr_lon = Math.atan2(y, x);
		hyp = nativeMath.sqrt((float) (x * x + y * y));
		centr_lat = Math.atan2(z, hyp);
		return new LatLng(Math.toDegrees(centr_lat), Math.toDegrees(centr_lon));
	}

}
