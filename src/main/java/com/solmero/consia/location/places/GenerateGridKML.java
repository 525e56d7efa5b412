/*
 * Command-line tool that turns grid ids into a KML document on standard output. main hands the
 * arguments to generatePlacesKML, which builds a TrigCalc over java.lang.Math, makes a grid square
 * for each id, writes the document header and style, and appends one placemark per grid through
 * addPM. addPM draws each grid as a closed polygon plus a point at its midpoint, and it reads the
 * static trigCalc, so generatePlacesKML must set that field first.
 */
package com.solmero.consia.location.places;

import com.solmero.consia.location.DistanceUnit;
import com.solmero.consia.location.Grid;
import com.solmero.consia.location.GridSquare;
import com.solmero.consia.location.LatLng;
import com.solmero.consia.math.NativeMath;
import com.solmero.consia.math.TrigCalc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GenerateGridKML {

	private static TrigCalc trigCalc;

    /**
     * Emits one Placemark named by the grid id, with the id also stored as ExtendedData, styled
     * with the fixed color and holding a MultiGeometry of outline and midpoint.
     */
    private static void addPM(Grid grid, StringBuilder sb) {
        String color = "501400FF";
        sb.append("<Placemark>\n").append("      <name>").append(grid.getId()).append("</name>\n");

        sb.append("<ExtendedData>");
        sb.append("<Data name=\"Grid\"><value>" + grid.getId() + "</value></Data>");
        sb.append("</ExtendedData>");

        sb.append("<styleUrl>#defaultStyles</styleUrl>\n").append("<Style>\n").append("    <LineStyle>\n")
							.append("        <color>").append(color).append("</color>\n").append("   </LineStyle>\n")
							.append("    <PolyStyle>\n").append("        <color>").append(color).append("</color>\n")
							.append("    </PolyStyle>\n").append("</Style>\n").append("<MultiGeometry>\n")
							.append("<Polygon>\n").append("<outerBoundaryIs>\n").append("<LinearRing>\n")
							.append("<coordinates>");

        List<LatLng> bounds = new ArrayList<LatLng>(grid.getBounds());

        for (LatLng bound: bounds) {
            // KML coordinates are longitude,latitude,altitude, so the order is swapped from LatLng
            // and altitude is fixed at 0.
            sb.append(bound.getLongitude()).append(",").append(bound.getLatitude()).append(",0\n");
        }

        // Repeats the first corner so the LinearRing is closed; an empty bounds list would throw
        // here.
        sb.append(bounds.get(0).getLongitude()).append(",").append(bounds.get(0).getLatitude()).append(",0\n");
        sb.append("</coordinates></LinearRing>\n").append("</outerBoundaryIs>\n").append("</Polygon>\n");

        LatLng mid = trigCalc.midPointOf(bounds);

        sb.append("<Point><coordinates>");
        sb.append(mid.getLongitude()).append(",").append(mid.getLatitude()).append(",0\n");
        sb.append("</coordinates></Point>\n");
        sb.append("</MultiGeometry>\n").append("</Placemark>\n");
    }

	public static void generatePlacesKML(String[] args) {
		Collection<Grid> grids = new ArrayList<Grid>();
		
		 // Float wrappers over java.lang.Math, giving Haversine distances in metres.
		 trigCalc = TrigCalc.create(new NativeMath() {
				@Override
				public float ceil(float a) {
					return (float) Math.ceil(a);
				}

				@Override
				public float cos(float rad) {
					return (float) Math.cos(rad);
				}

				@Override
				public float floor(float a) {
					return (float) Math.floor(a);
				}

				@Override
				public float sin(float rad) {
					return (float) Math.sin(rad);
				}

				@Override
				public float sqrt(float arg) {
					return (float) Math.sqrt(arg);
				}
			}, DistanceUnit.Metre,TrigCalc.DistanceFunction.Haversine);
		
		for (String arg : args) {
			// Each argument must parse as a long; a non-numeric one throws NumberFormatException,
			// which main catches and prints.
			grids.add(GridSquare.create(Long.valueOf(arg), 1));
		}

		StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
			.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n")
			.append("  <Document>\n")
			.append("    <name>Paths</name>\n")
			.append("    <description></description>\n")
			.append("    <Style id=\"style\">\n")
			.append("      <LineStyle>\n")
			.append("        <color>501400FF</color>\n")
			.append("        <width>4</width>\n")
			.append("      </LineStyle>\n")
			.append("      <PolyStyle>\n")
			.append("        <color>501400FF</color>\n")
			.append("      </PolyStyle>\n")
			.append("    </Style>\n");
		
		for (Grid grid : grids) {
			addPM(grid, sb);
		}

		sb.append("  </Document>\n").append("</kml>");
		
		System.out.println(sb);
	}

	public static void main(String[] args) {
		// With no arguments nothing is printed.
		if (args.length > 0) {
			try {
				generatePlacesKML(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
