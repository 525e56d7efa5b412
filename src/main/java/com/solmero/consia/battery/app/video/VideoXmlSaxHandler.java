/*
 * Builds Video objects from a SAX stream. Each video start tag creates a fresh Video, element text
 * is gathered in a buffer, and each end tag converts that text and stores it on the current video.
 * Weighting and durations are taken as they come. Id, title and thumbnail depend on the latest
 * localeVersion: a version in the device language always overwrites, while an English or
 * unlabelled one only fills a value that is still null, so the device language wins in either
 * order. Videos that end without an id are dropped.
 */
package com.solmero.consia.battery.app.video;

import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML <code>Handler</code> used to parse the videos.xml file
 * 
 */
class VideoXmlSaxHandler extends DefaultHandler {

	private static final String LOCAL_ELEMENT_NAME_VIDEO = "video";
	private static final String LOCAL_ELEMENT_NAME_ID = "id";
	private static final String LOCAL_ELEMENT_NAME_DURATION_SECONDS = "durationSeconds";
	private static final String LOCAL_ELEMENT_NAME_DURATION_MINUTES = "durationMinutes";
	private static final String LOCAL_ELEMENT_NAME_WEIGHTING = "weighting";
	private static final String LOCAL_ELEMENT_NAME_TITLE = "title";
	private static final String LOCAL_ELEMENT_NAME_THUMBNAIL_URL = "thumbnailUrl";
	private static final String LOCAL_ELEMENT_NAME_LOCALE_VERSION = "localeVersion";
	private static final String LOCAL_ATTRIBUTE_NAME_LOCALE = "locale";

	private static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Finished videos in document order, handed out directly by getVideos.
	 */
	private final List<Video> videos = new ArrayList<Video>();

	/**
	 * Language code compared case-insensitively with each localeVersion's locale attribute.
	 */
	private final String locale;
	/**
	 * Text buffer for the current element, replaced at every start tag except video and
	 * localeVersion.
	 */
	private StringBuilder strBuilder;
	private Video currentVideo;

	/**
	 * Both flags are set only at a localeVersion start tag and are not reset at its end or at a
	 * new video, so they carry over to later elements.
	 */
	private boolean localeMatch;
	private boolean defaultLocaleMatch;

	VideoXmlSaxHandler(@Nonnull String locale) {
		this.locale = locale;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {

		if (LOCAL_ELEMENT_NAME_VIDEO.equals(localName)) {
			currentVideo = new Video();
		} else if (LOCAL_ELEMENT_NAME_LOCALE_VERSION.equalsIgnoreCase(localName)) {
			localeMatch = false;
			defaultLocaleMatch = false;

			// The attribute is looked up with an empty namespace URI; a missing attribute gives
			// null, which counts as the default version.
			String localeToCheck = attributes.getValue("", LOCAL_ATTRIBUTE_NAME_LOCALE);
			// Checked first, so on an English device an English version sets localeMatch rather
			// than the default flag.
			if (locale.equalsIgnoreCase(localeToCheck)) {
				localeMatch = true;
			} else if (localeToCheck == null
					|| localeToCheck.equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
				defaultLocaleMatch = true;
			}
		} else {
			strBuilder = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {

		if (LOCAL_ELEMENT_NAME_VIDEO.equals(localName)) {
			// A video whose id stays null, for example because all its versions are in other
			// languages, is not added.
			if (currentVideo.getId() != null) {
				videos.add(currentVideo);
			}
		} else if (LOCAL_ELEMENT_NAME_WEIGHTING.equals(localName)) {

			// Text that is not a plain integer stores 0; these numeric fields ignore locale, so
			// the last occurrence in a video wins.
			currentVideo.setWeighting(parseInt(strBuilder.toString(), localName));

		} else if (LOCAL_ELEMENT_NAME_DURATION_MINUTES.equalsIgnoreCase(localName)) {

			currentVideo.setDurationMinutes(parseInt(strBuilder.toString(), LOCAL_ELEMENT_NAME_DURATION_MINUTES));

		} else if (LOCAL_ELEMENT_NAME_DURATION_SECONDS.equalsIgnoreCase(localName)) {

			currentVideo.setDurationSeconds(parseInt(strBuilder.toString(), LOCAL_ELEMENT_NAME_DURATION_SECONDS));

		} else if (LOCAL_ELEMENT_NAME_ID.equals(localName)) {

			// Example with device language fr: an en version met first fills the null id, then the
			// fr version overwrites it; in the reverse order fr sets it and en leaves it alone.
			currentVideo.setId(isSetLocaleValue(currentVideo.getId()) ? strBuilder.toString()
					: currentVideo.getId());

		} else if (LOCAL_ELEMENT_NAME_THUMBNAIL_URL.equals(localName)) {

			currentVideo.setThumbUrl(isSetLocaleValue(currentVideo.getThumbUrl()) ? strBuilder
					.toString() : currentVideo.getThumbUrl());

		} else if (LOCAL_ELEMENT_NAME_TITLE.equals(localName)) {
			currentVideo.setTitle(isSetLocaleValue(currentVideo.getTitle()) ? strBuilder
					.toString() : currentVideo.getTitle());
		}

	}

	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {
		// Appends because SAX may deliver one element's text in several chunks.
		strBuilder.append(chars, start, length);
	}

	/**
	 * Integer.parseInt rejects empty text and surrounding whitespace, so those cases log an error
	 * and give 0.
	 */
	private int parseInt(String strVal, String elementName) {
		int intVal = 0;
		try {
			intVal = Integer.parseInt(strVal);
		} catch (NumberFormatException e) {
			logger.e("VideoXmlSaxHandler.parseInt: NumberFormatException handling %s element",
					elementName, e);
		}

		return intVal;
	}

	public List<Video> getVideos() {
		return videos;
	}

	private boolean isSetLocaleValue(String currentValue) {
		// Since && binds tighter than ||, this means localeMatch || (defaultLocaleMatch &&
		// currentValue == null).
		return localeMatch || defaultLocaleMatch && currentValue == null;
	}

}
