/*
 * Converts a latitude and longitude to a hexadecimal grid-cell id and back. Encoding starts from
 * the whole globe, splits the current box into a 4 by 4 grid and picks the cell holding the point.
 * It appends one hex digit for that cell, then repeats inside the cell, so each digit narrows the
 * box by four on each axis. Decoding replays the digits to rebuild the cell's box and returns its
 * four corners. main is a command-line demonstration of both directions.
 */
package com.solmero.consia.location;

import java.util.ArrayList;
import java.util.List;

public class ConvertGrid {
    /**
     * Eight digits give 4^8 = 65536 divisions per axis, about 0.0055 degrees of longitude by
     * 0.0027 of latitude per cell. The digits fit in 32 bits, so the id fits a long.
     */
    public static final int DEFAULT_RESOLUTION = 8; 
    
 
    // ------------------------------------
    // private static final constants
    // ------------------------------------
        /** Minimum latitude. */
    private static final double SOUTH = -90;
 
    /** Maximum latitude. */
    private static final double NORTH = 90;

    /** Maximum longitude. */
    private static final double EAST = 180;

    /** Minimum longitude. */
    private static final double WEST = -180;

 
    /** Digits to use in encoding. */
    private static final char[] ALPHABET = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /** Size of quadrant. */
    private static final int SIZE = 4;

 
    private static String fromLocation(double latitude, double longitude, int length) {
        double swlat = SOUTH;
        double nelat = NORTH;
        double swlng = WEST;
        double nelng = EAST;

        StringBuilder geocode = new StringBuilder();

        while (geocode.length() < length) {

            double lat_step = (nelat - swlat) / SIZE;
            double lng_step = (nelng - swlng) / SIZE;

            /* calculate the 4x4 quadrant */
            int x = Math.min((int) (SIZE * (longitude - swlng) / (nelng - swlng)), 
                    SIZE-1);
            int y = Math.min((int) (SIZE * (latitude - swlat) / (nelat - swlat)), 
                    SIZE-1);
                
            /* append the hex digit */            
            int charsetIndex = ((y & 2) << 2) | ((x & 2) << 1) | ((y & 1) << 1) | ((x & 1) << 0) ;
            char character = ALPHABET[charsetIndex];
            geocode.append(character);

            /* adjust bounds for next loop */
            swlat = swlat + (lat_step * y);
            // swlat is moved first and nelat derived from the new value, so the box shrinks to
            // exactly row y of the old one.
            nelat = swlat + lat_step;

            swlng = swlng + (lng_step * x);
            nelng = swlng + lng_step;

        }

        return geocode.toString();

    }

    private static List<LatLng> fromGeoCellId(String geoCellId) {

        List<LatLng> points = new ArrayList<LatLng>(SIZE);

        StringBuilder geocodeBuilder = new StringBuilder(geoCellId);

        double swlat = SOUTH;
        double nelat = NORTH;
        double swlng = WEST;
        double nelng = EAST;

        // An empty id skips the loop and leaves the whole-world box, but the parseLong below then
        // throws NumberFormatException.
        while (geocodeBuilder.length() > 0) {

            double lat_step = (nelat - swlat) / SIZE;
            double lng_step = (nelng - swlng) / SIZE;

            // indexOf returns -1 for characters not in the alphabet.
            int charIndex = indexOf(geocodeBuilder.charAt(0));

            // Undoes the interleave of fromLocation: index 6 gives x = (4 >> 1) | 0 = 2 and y = 0
            // | (2 >> 1) = 1.
            int x = (charIndex & 4) >> 1 | (charIndex & 1);
            int y = (charIndex & 8) >> 2 | (charIndex & 2) >> 1;

            // The north-east edges are computed before the south-west ones change, because both
            // must use the old south-west corner.
            nelat = swlat + lat_step * (y + 1);
            nelng = swlng + lng_step * (x + 1);
            swlat = swlat + lat_step * (y + 0);
            swlng = swlng + lng_step * (x + 0);

            geocodeBuilder.deleteCharAt(0);

        }

        if (swlat > nelat) {

            swlat = nelat;

        }

        /*
         * create the four points for this geocode.
         */
        points.add(new LatLng(nelat, swlng));
        // Together with the point above, the corners run clockwise from north-west: NW, NE, SE,
        // SW.
        points.add(new LatLng(nelat, nelng));
        points.add(new LatLng(swlat, nelng));
        points.add(new LatLng(swlat, swlng));

        // fails with NumberFormatException if the id is not a valid hex number
        Long.parseLong(geoCellId, 16);

        return points;

    }

    private static int indexOf(char key) {
        for(int i = 0, len = ALPHABET.length; i < len; i++) {
            if (ALPHABET[i] == key ) return i; 
        }

        return -1;
    }

    /**
     * With arguments, args[0] and args[1] are read as latitude and longitude. A single argument
     * makes args[1] throw before the try block.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            double lat = Double.parseDouble(args[0]);
            double lng = Double.parseDouble(args[1]);
            System.out.println("Lat: "+lat+" Lng: "+lng);
            
            try {
                fromLocation(lat,lng, DEFAULT_RESOLUTION);
                System.out.println("Grid: "+fromLocation(lat,lng, DEFAULT_RESOLUTION));
                // The printed Grid Id comes from the fixed sample point, not from the arguments
                // given.
                long gridId = Long.parseLong(fromLocation(53.383328,-6.33545, DEFAULT_RESOLUTION),16);
                System.out.println("Grid Id: "+gridId);
                System.out.println("Grid bounds"+fromLocation(lat,lng, DEFAULT_RESOLUTION));
                List<LatLng> latLngs = fromGeoCellId(fromLocation(lat,lng,DEFAULT_RESOLUTION));
                for (LatLng latLng : latLngs) {
                    System.out.println("Lat,Lng: "+latLng.getLatitude()+","+latLng.getLongitude());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Grid: "+fromLocation(53.383328,-6.33545, DEFAULT_RESOLUTION));
            // An eight-digit hex id is at most ffffffff, which parses into a long without
            // overflow.
            System.out.println("Grid(long): "+Long.parseLong(fromLocation(53.383328,-6.33545, DEFAULT_RESOLUTION),16));
            System.out.println(fromGeoCellId(fromLocation(53.383328,-6.33545,DEFAULT_RESOLUTION).toString()));
        }

    }



}
