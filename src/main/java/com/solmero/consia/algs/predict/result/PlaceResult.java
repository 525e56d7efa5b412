/*
 * Mutable result of a place prediction that holds the place name, its probability, the next move
 * time, and flags for wifi and for a move in the next minutes.
 */
package com.solmero.consia.algs.predict.result;

import java.util.Calendar;

public class PlaceResult {
	/**
	 * The fields are package-private, so classes in this package can bypass the setters. An
	 * untouched result reads as place "Unknown" with probability 0 and both flags false.
	 */
	String place="Unknown";
	double probability=0;
	/**
	 * Null until set; toString then prints "null" for it.
	 */
	Calendar nextMoveTime=null;
	
	boolean haveWifi=false;
	boolean moveInNextMins=false;
	
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	public double getProbability() {
		return probability;
	}
	public void setProbability(double probability) {
		this.probability = probability;
	}
	public Calendar getNextMoveTime() {
		return nextMoveTime;
	}
	public void setNextMoveTime(Calendar nextMoveTime) {
		this.nextMoveTime = nextMoveTime;
	}
	@Override
	public String toString() {
		return "PlaceResult [place=" + place + ", probability=" + probability
				+ ", nextMoveTime=" + nextMoveTime + ", moveInNextMins="+moveInNextMins+", haveWifi="+haveWifi+"]";
	}
	public boolean isHaveWifi() {
		return haveWifi;
	}
	public void setHaveWifi(boolean haveWifi) {
		this.haveWifi = haveWifi;
	}
	public boolean isMoveInNextMins() {
		return moveInNextMins;
	}
	public void setMoveInNextMins(boolean moveInNextMins) {
		this.moveInNextMins = moveInNextMins;
	}
	
}
