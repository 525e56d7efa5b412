/*
 * Parses a settings XML stream with SAX into two lists: properties, each with a name and a server
 * value, and event blacklist entries, each with a name, category and filter. startDocument must
 * run first because it creates both lists. startElement creates the current entity or raises a
 * flag for the open tag, characters buffers text, and endElement copies the buffer into the
 * current entity before clearing that tag's flag. Tags are matched against localName, ignoring
 * case.
 */
package com.solmero.consia.client.handler;

import com.solmero.consia.data.jpa.entities.EventBlacklistEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.server.common.EventType;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SettingsHandler extends DefaultHandler {

	private List<PropertyEntity> properties;
	private List<EventBlacklistEntity> eventBlacklistItems;

	/**
	 * The entity being filled. It is added to its list when its closing tag arrives.
	 */
	private PropertyEntity currentProperty;
	private EventBlacklistEntity currentEventBlacklist;

	private boolean propertiesTag, nameTag, dataTag, blackListTag,
			categoryTag, detailTag;

	/**
	 * Text buffer. It is reset only when a text-bearing tag opens, so it holds that tag's content
	 * up to its close.
	 */
	private StringBuilder sb = new StringBuilder();

	private final String PROPERTIES = "properties";
	private final String PROPERTY = "property";
	private final String NAME = "name";
	private final String DATA = "data";
	
	private final String BLACKLIST = "blacklist";
	private final String EVENT = "event";
	private final String CATEGORY = "category";
	private final String DETAIL = "detail";
	
	public List<PropertyEntity> getProperties() {
		return properties;
	}
	
	public List<EventBlacklistEntity> getEventBlacklistItems() {
		return eventBlacklistItems;
	}

	@Override
	public void startDocument() throws SAXException {
		properties = new ArrayList<PropertyEntity>();
		eventBlacklistItems = new ArrayList<EventBlacklistEntity>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The properties and blacklist flags are needed because a name tag appears in both
		// sections. They tell endElement which entity receives the name.
		if (localName.equalsIgnoreCase(PROPERTY)) {
			currentProperty = new PropertyEntity();
		} else if (localName.equalsIgnoreCase(PROPERTIES)) {
			this.propertiesTag = true;
		} else if (localName.equalsIgnoreCase(NAME)) {
			this.nameTag = true;
			this.sb = new StringBuilder();
		} else if (localName.equalsIgnoreCase(DATA)) {
			this.dataTag = true;
			this.sb = new StringBuilder();
		}else if (localName.equalsIgnoreCase(BLACKLIST)) {
			blackListTag = true;
		} else if (localName.equalsIgnoreCase(EVENT)) {
			currentEventBlacklist = new EventBlacklistEntity();
			// Every blacklist entry parsed here is marked to apply on capture. The XML has no
			// field for it.
			currentEventBlacklist.setApplyOnCapture(true);
		} else if (localName.equalsIgnoreCase(CATEGORY)) {
			categoryTag = true;
			this.sb = new StringBuilder();
		} else if (localName.equalsIgnoreCase(DETAIL)) {
			detailTag = true;
			this.sb = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		// The buffer is assigned while the closing tag's own flag is still set. The flags are
		// cleared only in the second chain below, so closing a parent such as property assigns
		// nothing.
		if (nameTag && propertiesTag) {
			currentProperty.setName(sb.toString());
		} else if (dataTag) {
			currentProperty.setServerValue(sb.toString());
		} else if (nameTag && this.blackListTag) {
			currentEventBlacklist.setName(sb.toString());
		} else if (categoryTag) {
			// valueOf needs the text to match a constant name exactly, including case and
			// surrounding whitespace. Otherwise it throws IllegalArgumentException and parsing
			// stops.
			EventType type = EventType.valueOf(sb.toString());
			currentEventBlacklist.setCategory(type);
		} else if (detailTag) {
			currentEventBlacklist.setFilter(sb.toString());
		}

		if (PROPERTY.equalsIgnoreCase(localName)) {
			properties.add(currentProperty);
		} else if (localName.equalsIgnoreCase(PROPERTIES)) {
			this.propertiesTag = false;
		} else if (NAME.equalsIgnoreCase(localName)) {
			this.nameTag = false;
		} else if (DATA.equalsIgnoreCase(localName)) {
			this.dataTag = false;
		}  else if (localName.equalsIgnoreCase(BLACKLIST)) {
			this.blackListTag = false;
		} else if (EVENT.equalsIgnoreCase(localName)) {
			eventBlacklistItems.add(currentEventBlacklist);
		} else if (CATEGORY.equalsIgnoreCase(localName)) {
			this.categoryTag = false;
		} else if (DETAIL.equalsIgnoreCase(localName)) {
			detailTag = false;
		} 
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		// Text between any tags is appended, including whitespace between elements. Resetting the
		// buffer at each text tag's start keeps that out of the values.
		sb.append(ch, start, length);
	}

}
