/*
 * Holds a coordinate pair in degrees plus the metadata of one location fix: time, accuracy, wifi
 * flag, free-text detail, cell id, area code and network type. toString and fromString form a
 * six-field comma-separated text form. equals and hashCode each compare only some of these fields.
 */
package com.solmero.consia.location;

public class LatLng {
	/**
	 * 200 lies outside both the latitude and longitude ranges, so it cannot match a real point.
	 */
	public static final LatLng UNKNOWN = new LatLng(200,200);
	
	protected String networkType = "unknown";
	protected double latitude;
	protected double longitude;
	protected String detail;
	protected boolean cached;
	protected long time;
	protected float accuracy;
	protected boolean hasWifiConnectivity;
	/**
	 * cellID, lac, networkType and cached are not part of the text form or of equals.
	 */
	int cellID = -1;
    int lac = -1;
	
	public LatLng(){	
	}
	
	public LatLng(double latitude, double longitude){
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
    /**
     * Copies only latitude and longitude, and the metadata keeps its defaults.
     */
    public LatLng(LatLng latLng) {
        this(latLng.getLatitude(), latLng.getLongitude());
    }
	
	public double getLatitude(){
		return latitude;
	}
	
	public double getLongitude(){
		return longitude;
	}
	
	/**
	 * Scales to millionths of a degree and truncates toward zero, so 12.3456789 gives 12345678.
	 */
	public int getLatitudeE6() {
		return (int) (this.latitude * 1e6);
	}

	public int getLongitudeE6() {
		return (int) (this.longitude * 1e6);
	}
	
	public boolean isCached(){
		return cached;
	}
	
	public void setCached(boolean cached){
		this.cached = cached;
	}
	
	public String getDetail(){
		return detail;
	}
	
	public void setDetail(String detail){
		this.detail = detail;
	}
	
	public long getTime(){
		return time;
	}
	
	public void setTime(long time){
		this.time = time;
	}
	
	public float getAccuracy(){
		return accuracy;
	}
	
	public void setAccuracy(float accuracy){
		this.accuracy = accuracy;
	}
	
	/**
	 * Reads the fields in toString's order. An empty detail becomes null, matching toString, which
	 * writes null as empty. A comma inside detail shifts the later fields. Any parse failure is
	 * reported as IllegalArgumentException without its cause.
	 */
	public static LatLng fromString(String latLngString){
		String[] tokens = latLngString.split(",");
		if(tokens == null || tokens.length < 6) throw new IllegalArgumentException("'" + latLngString + "' is not a valid location");
		try{
			double latitude = Double.parseDouble(tokens[0]);
			double longitude = Double.parseDouble(tokens[1]);
			String detail = tokens[2].length() > 0 ? tokens[2] : null;
			long time = Long.parseLong(tokens[3]);
			float accuracy = Float.parseFloat(tokens[4]);
			boolean hasWifiConnectivity = Boolean.parseBoolean(tokens[5]);
			
			LatLng latLng = new LatLng(latitude, longitude);
			latLng.setDetail(detail);
			latLng.setTime(time);
			latLng.setAccuracy(accuracy);
			latLng.setHasWifiConnectivity(hasWifiConnectivity);
			
			return latLng;
		}catch(Exception e){
		}
		throw new IllegalArgumentException(latLngString + " is not a valid location");
	}
	
	public String toString(){
		return this.latitude + "," + this.longitude + "," + (detail != null ? detail : "") + "," + this.time + "," + this.accuracy + "," + this.hasWifiConnectivity ;
	}

	/**
	 * Compares coordinates, time, accuracy and the wifi flag but not detail, cached or the cell
	 * fields; Double.compare and Float.compare treat NaN as equal to itself and 0.0 as different
	 * from -0.0.
	 */
	public boolean equals(Object o) {
		if(this == o) return true;
		if(!(o instanceof LatLng)) return false;
		final LatLng other = (LatLng)o;
		
		if(Double.compare(other.latitude, latitude) != 0) return false;
		if(Double.compare(other.longitude, longitude) != 0) return false;
		if(new Long(other.time).compareTo(new Long(time)) != 0) return false;
		if(Float.compare(other.accuracy, accuracy) != 0) return false;
		if(other.hasWifiConnectivity != hasWifiConnectivity) return false;
		
		return true;
	}

    public boolean hasWifiConnectivity() {
        return hasWifiConnectivity;
    }

    public void setHasWifiConnectivity(boolean hasWifiConnectivity) {
        this.hasWifiConnectivity = hasWifiConnectivity;
    }

    @Override
	public int hashCode() {
		long temp;
		int result;
		// Uses only the coordinates, a subset of what equals compares, so equal objects hash
		// alike; both 0.0 and -0.0 map to 0.
		temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
		result = (int) (temp ^ (temp >>> 32));
		temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	public int getCellID() {
		return cellID;
	}

	public void setCellID(int cellID) {
		this.cellID = cellID;
	}

	public int getLac() {
		return lac;
	}

	public void setLac(int lac) {
		this.lac = lac;
	}

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }
}
