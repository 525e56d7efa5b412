/*
 * Maps points on the globe to square cells named by hex strings and back, and carries aggregate
 * visit statistics for one cell. Each hex character splits the current latitude/longitude box into
 * a 4 by 4 grid, so a string of n characters names a cell 180/4^n degrees tall and 360/4^n degrees
 * wide. Every factory ends in the string constructor: a location is first encoded by fromLocation,
 * then decoded again by fromGeoCellId, which fills the corners, bounds and numeric id. The
 * statistics fields are set afterwards through setters and play no part in equality, which rests
 * on id alone.
 */
package com.solmero.consia.location;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * class to house all of the aggregate data house in a Grid Square.
 */
public class GridSquare implements Grid {

	/**
	 * With 8 characters each axis is cut into 4^8 = 65536 steps, about 0.0027 degrees of latitude
	 * and 0.0055 degrees of longitude.
	 */
	public static final int DEFAULT_RESOLUTION = 8;
	
	private static final double NORTH = 90d;
	private static final double SOUTH = -90d;
	private static final double EAST = 180d;
	private static final double WEST = -180d;

	/**
	 * Number of divisions per axis at each character; 4 x 4 = 16 sub-cells, one per ALPHABET
	 * entry.
	 */
	private static final int SIZE = 4;
	
	/**
	 * Lowercase hex digits; a character's position here is its 4-bit cell index, and indexOf
	 * matches it case-sensitively.
	 */
	private static final char[] ALPHABET = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private long id;
    private String geoCellId;
    private long mostRecentVisitDate;
    private long lastFixDate;
    private int wifi;
    private long firstVisitDate;
    private long numFixes;
    private int lastFixDateTz;
    private int firstVisitDateTz;
    private int mostRecentVisitDateTz;
    /**
     * The statistics below start at -1 until a setter supplies a value, while the date, wifi and
     * fix fields above start at 0.
     */
    private int avgAccuracy =-1;
    private int minAccuracy=-1;
    private int maxAccuracy=-1;
    private float meanVisitTime=-1.0f;
    private long totalVisitTime=-1;
    private long numberOfVisits=-1;
    private float stdDevVisitTime=-1.0f;
    private long longestVisit=-1;
    private long longestVisitDate=-1;
    
    /**
     * Equals the length of geoCellId, the number of subdivisions applied.
     */
    private int resolution;
    
    private LatLng leftTop;
    private LatLng rightBottom;
	/**
	 * Filled once by fromGeoCellId with the four corners, clockwise from the north-west.
	 */
	private List<LatLng> bounds = new ArrayList<LatLng>(4);

	/**
	 * Precondition: id must not be null. Every other constructor and factory ends here.
	 */
	private GridSquare(String id) {
		geoCellId = id;
		resolution = id.length();
		fromGeoCellId();
	}
	
    public static GridSquare create(LatLng location, int resolution) {
        return new GridSquare(location, resolution);
    }

    public static GridSquare createFrom(LatLng location) {
        return new GridSquare(location);
    }

    public static GridSquare createFrom(String id) {
        return new GridSquare(id);
    }

    public static GridSquare create(long id) {
        // Zero-pads to at least 8 hex digits, so 255 becomes "000000ff"; a larger value gives a
        // longer string and a finer resolution, and a negative one formats as 16 digits of two's
        // complement.
        return new GridSquare(String.format("%0" + DEFAULT_RESOLUTION + "x", id));
    }

    public static GridSquare create(String id, long numFixes) {
        GridSquare gridSquare = new GridSquare(id);
        // numFixes has no setter; this factory and create(long, long) are the only places it is
        // set.
        gridSquare.numFixes = numFixes;
        return gridSquare;
    }
    
    public static GridSquare create(long id, long numFixes) {

        GridSquare gridSquare = GridSquare.create(id);
        gridSquare.numFixes = numFixes;
        return gridSquare;
    }

	private GridSquare(LatLng location, int resolution) {
		// The location only selects the cell; corners are then recomputed from the encoded string,
		// so they are the cell edges, not the point itself.
		this(fromLocation(location, resolution));
	}
	
	private GridSquare(LatLng location) {
		this(location, DEFAULT_RESOLUTION);
	}

	private void fromGeoCellId() {
		StringBuilder geoCellIdBuilder = new StringBuilder(this.geoCellId);

		double south = SOUTH;
		double west = WEST;
		double north = NORTH;
		double east = EAST;

		double dy;
		double dx;
		int xi;
		int yi;
		int index;
		while (geoCellIdBuilder.length() > 0) {
			dy = (north - south) / SIZE;
			dx = (east - west) / SIZE;

			// Each character narrows the box to one of its 16 sub-cells.
			index = indexOf(geoCellIdBuilder.charAt(0));

			// Undoes the bit interleave of fromLocation: bits 2 and 0 give the column, bits 3 and
			// 1 the row. For 'c' (12), xi = 2 and yi = 2, giving the box from 0 to 45 north and 0
			// to 90 east.
			xi = (index & 4) >> 1 | (index & 1);
			yi = (index & 8) >> 2 | (index & 2) >> 1;

			// north and east are moved before south and west because they are computed from the
			// old south and west.
			north = south + (yi + 1) * dy;
			east = west + (xi + 1) * dx;
			south = south + yi * dy;
			west = west + xi * dx;

			geoCellIdBuilder.deleteCharAt(0);
		}

		double top = north;
		// Bottom takes the lower of the two latitudes.
		double bottom = south > north ? north : south;

		this.leftTop = new LatLng(top, west);

		this.bounds.add(this.leftTop);
		this.bounds.add(new LatLng(top, east));
		
		this.rightBottom = new LatLng(bottom, east);
		
		this.bounds.add(this.rightBottom);
		this.bounds.add(new LatLng(bottom, west));
		
		this.id = -1;

		try {
			// Hex values up to Long.MAX_VALUE parse directly; 16-digit strings with the top bit
			// set fall through to BigInteger.
			this.id = Long.parseLong(geoCellId, 16);
		} catch (NumberFormatException e) {
			/* We're fine, this might be a long ID */
			try {
				// longValue keeps the low 64 bits, so "ffffffffffffffff" becomes -1, matching what
				// create(-1) formatted; a string that is not hex leaves id at -1.
				this.id = new BigInteger(geoCellId, 16).longValue();
			} catch (NumberFormatException e1) {
				/* Fall back to defaults */
			}
		}
	}
	
	private static String fromLocation(LatLng location, int resolution) {
		double south = SOUTH;
		double west = WEST;
		double north = NORTH;
		double east = EAST;

		double dx;
		double dy;

		int xi;
		int yi;

		int index; 
		
		StringBuilder hash = new StringBuilder();

		// One character per level, so the result has exactly resolution characters; a resolution
		// of 0 or less yields an empty string.
		while (hash.length() < resolution) {
			dy = (north - south) / SIZE;
			dx = (east - west) / SIZE;

			// Column of the point within the current box; the min clamp keeps a point on the east
			// edge, such as longitude 180, in the last column instead of index 4.
			xi = (int) (SIZE * (location.getLongitude() - west) / (east - west));
			xi = Math.min(xi, SIZE - 1);
			
			yi = (int) (SIZE * (location.getLatitude() - south) / (north - south));
			yi = Math.min(yi, SIZE - 1);
			
			// Interleaves the high bits of row and column into bits 3 and 2 and the low bits into
			// bits 1 and 0. At latitude 0, longitude 0: xi = yi = 2 gives 8|4 = 12, character 'c';
			// then the box 0..45 by 0..90 gives xi = yi = 0, character '0'.
			index = (yi & 2) << 2 | (xi & 2) << 1 | (yi & 1) << 1 | (xi & 1);

			hash.append(ALPHABET[index]);

			// south and west are updated first so that north and east can be set one step beyond
			// them.
			south = south + yi * dy;
			north = south + dy;
			west = west + xi * dx;
			east = west + dx;
		}
		
		return hash.toString();
	}
	
	/**
	 * Linear scan over the 16 entries; returns -1 for any character not found, including uppercase
	 * hex letters.
	 */
	private static int indexOf(char chr) {
		for (int i = 0, len = ALPHABET.length; i < len; i++) {
			if (ALPHABET[i] == chr) {
				return i;
			}
		}
		
		return -1;
	}

	public String getGeoCellId() {
		return this.geoCellId;
	}

	/**
	 * Get the ID, if any, of the grid square
	 * 
	 * @return the long ID of the square
	 */
	public long getId() {
		return this.id;
	}
    
    /**
     * Get the bounds of the grid square
     * 
     * @return a read only collection containing the bounds of the square
     */
    public Collection<LatLng> getBounds() {
        // The list cannot be changed through this view, but the LatLng corners are the same
        // objects held by the square.
        return Collections.unmodifiableList(this.bounds);
    }
    
    
    public int getResolution() {
    	return this.resolution;
    }
    
    public LatLng getLeftTop() {
        return this.leftTop;
    }

    public LatLng getRightBottom() {
        return this.rightBottom;
    }
    
    /**
     * Get the number of location fix records in the grid square
     * 
     * @return the number of records aggregated in the square
     */
    public long getNumFixes() {
        return this.numFixes;
    }
    
    public String toString(){
        final StringBuilder sb = new StringBuilder();
        sb.append("GridSquare");
        sb.append("{id=").append(id);
        sb.append(", geoCellId='").append(geoCellId).append('\'');
        sb.append(", mostRecentVisitDate='").append(mostRecentVisitDate).append('\'');
        sb.append(", lastFixDate='").append(lastFixDate).append('\'');
        sb.append(", wifi='").append(wifi).append('\'');
        sb.append(", firstVisitDate='").append(firstVisitDate).append('\'');
        sb.append(", numFixes='").append(numFixes).append('\'');
        sb.append(", lastFixDateTz='").append(lastFixDateTz).append('\'');
        sb.append(", firstVisitDateTz='").append(firstVisitDateTz).append('\'');
        sb.append(", mostRecentVisitDateTz='").append(mostRecentVisitDateTz).append('\'');
        sb.append(", minAccuracy='").append(minAccuracy).append('\'');
        sb.append(", maxAccuracy='").append(maxAccuracy).append('\'');
        sb.append(", meanVisitTime='").append(meanVisitTime).append('\'');
        sb.append(", totalVisitTime='").append(totalVisitTime).append('\'');
        sb.append(", numberOfVisits='").append(numberOfVisits).append('\'');
        sb.append(", stdDevVisitTime='").append(stdDevVisitTime).append('\'');
        sb.append(", longestVisit='").append(longestVisit).append('\'');
        sb.append(", longestVisitDate='").append(longestVisitDate).append('\'');
        sb.append('}');
        return sb.toString();
    }

	
    public void setMostRecentVisitDate(long mostRecentVisitDate) {
        this.mostRecentVisitDate = mostRecentVisitDate;
    }

    public void setLastFixDate(long lastFixDate) {
        this.lastFixDate = lastFixDate;
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public void setFirstVisitDate(long firstVisitDate) {
        this.firstVisitDate = firstVisitDate;
    }

    @Override
    public int getAvgAccuracy() {
        return avgAccuracy;
    }

    public void setAvgAccuracy(int avgAccuracy) {
        this.avgAccuracy = avgAccuracy;
    }

    public long getMostRecentVisitDate() {
        return mostRecentVisitDate;
    }

    public long getLastFixDate() {
        return lastFixDate;
    }

    @Override
    public int getWifi() {
        return wifi;
    }

    public long getFirstVisitDate() {
        return firstVisitDate;
    }

    public int getLastFixDateTz() {
        return lastFixDateTz;
    }

    public void setLastFixDateTz(int lastFixDateTz) {
        this.lastFixDateTz = lastFixDateTz;
    }

    public int getFirstVisitDateTz() {
        return firstVisitDateTz;
    }

    public void setFirstVisitDateTz(int firstVisitDateTz) {
        this.firstVisitDateTz = firstVisitDateTz;
    }

    public int getMostRecentVisitDateTz() {
        return mostRecentVisitDateTz;
    }

    public void setMostRecentVisitDateTz(int mostRecentVisitDateTz) {
        this.mostRecentVisitDateTz = mostRecentVisitDateTz;
    }

    public int getMinAccuracy() {
        return minAccuracy;
    }

    public void setMinAccuracy(int minAccuracy) {
        this.minAccuracy = minAccuracy;
    }

    public int getMaxAccuracy() {
        return maxAccuracy;
    }

    public void setMaxAccuracy(int maxAccuracy) {
        this.maxAccuracy = maxAccuracy;
    }

    @Override
    public float getMeanVisitTime() {
        return meanVisitTime;
    }

    public void setMeanVisitTime(float meanVisitTime) {
        this.meanVisitTime = meanVisitTime;
    }

    public long getTotalVisitTime() {
        return totalVisitTime;
    }

    public void setTotalVisitTime(long totalVisitTime) {
        this.totalVisitTime = totalVisitTime;
    }

    @Override
    public long getNumberOfVisits() {
        return numberOfVisits;
    }

    public void setNumberOfVisits(long numberOfVisits) {
        this.numberOfVisits = numberOfVisits;
    }

    @Override
    public float getStdDevVisitTime() {
        return stdDevVisitTime;
    }

    public void setStdDevVisitTime(float stdDevVisitTime) {
        this.stdDevVisitTime = stdDevVisitTime;
    }

    @Override
    public long getLongestVisit() {
        return longestVisit;
    }

    public void setLongestVisit(long longestVisit) {
        this.longestVisit = longestVisit;
    }

    public long getLongestVisitDate() {
        return longestVisitDate;
    }

    public void setLongestVisitDate(long longestVisitDate) {
        this.longestVisitDate = longestVisitDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Grid)) return false;

        Grid that = (Grid) o;

        // Only the numeric id is compared, against any Grid implementation, so cell strings,
        // resolution and statistics are ignored.
        if (id != that.getId()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, the same mix as Long.hashCode, so equal ids give
        // equal hashes.
        return (int) (id ^ (id >>> 32));
    }
}
