/*
 * Holds one video's id, title, thumbnail URL, weighting and a duration split into whole minutes
 * and seconds, as a mutable bean filled either by setters or by the full constructor. Equality and
 * hashing both use all six fields, so two instances built from the same values are interchangeable
 * as set members or map keys.
 */
package com.solmero.consia.battery.app.video;

/**
 * Represents a video object
 * 
 * 
 */
public class Video {

	private String id;
	private String title;
	private String thumbUrl;
	private int weighting;
	private int durationMinutes;
	private int durationSeconds;

	/**
	 * Leaves every string null and every number zero; the XML handler creates videos this way and
	 * decides whether to fill id, title and thumbnail by checking for null.
	 */
	public Video() {

	}

	public Video(String id, String title, String thumbUrl, int weighting, int durationMinutes,
			int durationSeconds) {
		this.id = id;
		this.title = title;
		this.thumbUrl = thumbUrl;
		this.weighting = weighting;
		this.durationMinutes = durationMinutes;
		this.durationSeconds = durationSeconds;
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public int getWeighting() {
		return weighting;
	}

	public void setWeighting(int weighting) {
		this.weighting = weighting;
	}

	public int getDurationMinutes() {
		return durationMinutes;
	}

	public void setDurationMinutes(int durationMinutes) {
		this.durationMinutes = durationMinutes;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	public void setDurationSeconds(int durationSeconds) {
		this.durationSeconds = durationSeconds;
	}

	@Override
	public String toString() {
		// Returns only the title, so a video whose title was never set prints as null.
		return title;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		Video other = (Video) obj;

		// Each string is compared by reference first, so two null fields count as equal, while a
		// null field never equals a non-null one.
		boolean result = (weighting == other.weighting)
				&& (id == other.id || (id != null && id.equals(other.id)))
				&& (title == other.title || (title != null && title.equals(other.title)))
				&& (thumbUrl == other.thumbUrl || (thumbUrl != null && thumbUrl
						.equals(other.thumbUrl)))
				&& (durationMinutes == other.durationMinutes && durationSeconds == other.durationSeconds);

		return result;
	}

	@Override
	public int hashCode() {
		// Starts at 7 and folds in each field with multiplier 31, in the same order equals reads
		// them, with null strings adding 0; int overflow simply wraps.
		int hash = 7;

		hash = 31 * hash + weighting;

		hash = 31 * hash + (null == id ? 0 : id.hashCode());

		hash = 31 * hash + (null == title ? 0 : title.hashCode());

		hash = 31 * hash + (null == thumbUrl ? 0 : thumbUrl.hashCode());

		hash = 31 * hash + durationMinutes;

		hash = 31 * hash + durationSeconds;

		return hash;
	}
}
