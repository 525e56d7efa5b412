/*
 * Parses a settings XML document through SAX callbacks into three lists: property entities,
 * per-app refresh info entities, and sync-provider-to-app mappings. startElement creates an entity
 * when a record element opens, or raises a flag and starts a fresh text buffer when a value
 * element opens. characters appends text into that shared buffer. endElement copies the buffered
 * text into the current entity while the flag is still set, then clears the flag or appends the
 * finished entity to its list.
 */
package com.solmero.consia.battery.app.handler;

import com.solmero.consia.battery.app.data.entities.AppRefreshInfoEntity;
import com.solmero.consia.battery.app.data.entities.AppRefreshSyncProviderToAppEntity;
import com.solmero.consia.data.jpa.entities.PropertyEntity;
import com.solmero.consia.server.common.AppRefreshStateType;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Custom SAX handler to parse the settings configuration.
 *
 */
public class SettingsHandler extends DefaultHandler {

	/**
	 * Tag constants.
	 */
	private final String PROPERTIES = "properties";
	/**
	 * Element names are compared with the SAX localName using equalsIgnoreCase, so letter case in
	 * the XML does not matter.
	 */
	private final String PROPERTY = "property";
	private final String NAME = "name";
	private final String DATA = "data";

	private final String APP_REFRESH_INFO_LIST = "appRefreshInfoList";
	private final String APP = "app";
	private final String REFRESH_STATE = "refreshState";
	private final String PKG = "pkg";
	private final String REPRIEVE_FREQUENCY = "reprieveFrequency";
	private final String REPRIEVE_DURATION = "reprieveDuration";

	private final String APP_REFRESH_SYNC_PROVIDER_TO_APP = "appRefreshSyncProviderToApp";
	private final String SYNC_PROVIDER = "syncProvider";
	private final String APP_PACKAGES = "appPackages";
	
	/**
	 * Entity being filled; a new object is created each time its record element opens, so every
	 * list entry is a separate instance.
	 */
	private PropertyEntity currentProperty;
	private AppRefreshInfoEntity currentAppRefreshInfo;
	private AppRefreshSyncProviderToAppEntity currentAppRefreshSyncProviderToApp;

	private List<PropertyEntity> properties;
	private List<AppRefreshInfoEntity> appRefreshInfoItems;
	private List<AppRefreshSyncProviderToAppEntity> appRefreshSyncProviderToAppItems;
	
	/**
	 * One buffer shared by every value element; it is replaced when such an element opens so text
	 * collected from earlier elements or whitespace is dropped.
	 */
	private StringBuilder sb = new StringBuilder();
	
	/**
	 * Container flags: name appears both inside properties and inside appRefreshInfoList, and
	 * these flags tell endElement which entity a name belongs to.
	 */
	private boolean propertiesTag;
	private boolean nameTag;
	private boolean dataTag;
	
	private boolean appRefreshInfoListTag;
	private boolean refreshStateTag;
	private boolean pkgTag;
	private boolean reprieveFrequencyTag;
	private boolean reprieveDurationTag;
	
	private boolean syncProviderTag;
	private boolean appPackagesTag;

	/**
	 * Null until startDocument runs; afterwards entities appear in the order their closing tags
	 * were read.
	 */
	public List<PropertyEntity> getProperties() {
		return properties;
	}
	
	public List<AppRefreshInfoEntity> getAppRefreshInfoItems() {
        return appRefreshInfoItems;
    }
	
	public List<AppRefreshSyncProviderToAppEntity> getAppRefreshSyncProviderToAppItems() {
        return appRefreshSyncProviderToAppItems;
    }

	@Override
	public void startDocument() throws SAXException {
		// New lists for each document, so lists returned from an earlier parse are not appended
		// to.
		properties = new ArrayList<PropertyEntity>();
		appRefreshInfoItems = new ArrayList<AppRefreshInfoEntity>();
		appRefreshSyncProviderToAppItems = new ArrayList<AppRefreshSyncProviderToAppEntity>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Record elements only create their entity; container elements only raise their flag and
		// keep the buffer.
		if (PROPERTY.equalsIgnoreCase(localName)) {
			currentProperty = new PropertyEntity();
		} else if (PROPERTIES.equalsIgnoreCase(localName)) {
			propertiesTag = true;
		} else if (NAME.equalsIgnoreCase(localName)) {
			nameTag = true;
			sb = new StringBuilder();
		} else if (DATA.equalsIgnoreCase(localName)) {
			dataTag = true;
			sb = new StringBuilder();
		} else if (APP_REFRESH_INFO_LIST.equalsIgnoreCase(localName)) {
			appRefreshInfoListTag = true;
		} else if (APP.equalsIgnoreCase(localName)) {
			currentAppRefreshInfo = new AppRefreshInfoEntity();
		} else if (REFRESH_STATE.equalsIgnoreCase(localName)) {
			refreshStateTag = true;
			sb = new StringBuilder();
		} else if (PKG.equalsIgnoreCase(localName)) {
			pkgTag = true;
			sb = new StringBuilder();
		} else if (REPRIEVE_FREQUENCY.equalsIgnoreCase(localName)) {
			reprieveFrequencyTag = true;
			sb = new StringBuilder();
		} else if (REPRIEVE_DURATION.equalsIgnoreCase(localName)) {
			reprieveDurationTag = true;
			sb = new StringBuilder();
		} else if (APP_REFRESH_SYNC_PROVIDER_TO_APP.equalsIgnoreCase(localName)) {
			currentAppRefreshSyncProviderToApp = new AppRefreshSyncProviderToAppEntity();
		} else if (SYNC_PROVIDER.equalsIgnoreCase(localName)) {
			syncProviderTag = true;
			sb = new StringBuilder();
		} else if (APP_PACKAGES.equalsIgnoreCase(localName)) {
			appPackagesTag = true;
			sb = new StringBuilder();
		} 

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// This block runs before the flags are cleared below, so on a value element's own end tag
		// its flag is still true. Example: properties > property > name "a", data "b" yields one
		// PropertyEntity with name a and server value b; at the closing name tag both nameTag and
		// propertiesTag are true.
		if (nameTag && propertiesTag) {
			currentProperty.setName(sb.toString());
		} else if (dataTag) {
			currentProperty.setServerValue(sb.toString());
		} else if (nameTag && appRefreshInfoListTag) {
			currentAppRefreshInfo.setName(sb.toString());
		} else if (refreshStateTag) {
			// The text must equal an AppRefreshStateType constant name exactly, with no
			// surrounding whitespace; otherwise valueOf throws IllegalArgumentException out of
			// endElement.
			AppRefreshStateType type = AppRefreshStateType.valueOf(sb.toString());
			currentAppRefreshInfo.setDefaultState(type);
		} else if (pkgTag) {
			currentAppRefreshInfo.setPkg(sb.toString());
		} else if (reprieveFrequencyTag) {
			// Integer.valueOf needs plain decimal text; anything else throws NumberFormatException
			// out of the handler.
			currentAppRefreshInfo.setReprieveFrequency(Integer.valueOf(sb.toString()));
		} else if (reprieveDurationTag) {
			currentAppRefreshInfo.setReprieveDuration(Integer.valueOf(sb.toString()));
		} else if (syncProviderTag) {
			currentAppRefreshSyncProviderToApp.setSyncProvider(sb.toString());
		} else if (appPackagesTag) {
			currentAppRefreshSyncProviderToApp.setAppPackages(sb.toString());
		}

		// Closing a record element adds the current entity to its list; closing a value or
		// container element clears its flag.
		if (PROPERTY.equalsIgnoreCase(localName)) {
			properties.add(currentProperty);
		} else if (PROPERTIES.equalsIgnoreCase(localName)) {
			propertiesTag = false;
		} else if (NAME.equalsIgnoreCase(localName)) {
			nameTag = false;
		} else if (DATA.equalsIgnoreCase(localName)) {
			dataTag = false;
		} else if (APP_REFRESH_INFO_LIST.equalsIgnoreCase(localName)) {
			appRefreshInfoListTag = false;
		} else if (APP.equalsIgnoreCase(localName)) {
			appRefreshInfoItems.add(currentAppRefreshInfo);
		} else if (REFRESH_STATE.equalsIgnoreCase(localName)) {
			refreshStateTag = false;
		} else if (PKG.equalsIgnoreCase(localName)) {
			pkgTag = false;
		} else if (REPRIEVE_FREQUENCY.equalsIgnoreCase(localName)) {
			reprieveFrequencyTag = false;
		} else if (REPRIEVE_DURATION.equalsIgnoreCase(localName)) {
			reprieveDurationTag = false;
		} else if (APP_REFRESH_SYNC_PROVIDER_TO_APP.equalsIgnoreCase(localName)) {
			appRefreshSyncProviderToAppItems.add(currentAppRefreshSyncProviderToApp);
		} else if (SYNC_PROVIDER.equalsIgnoreCase(localName)) {
			syncProviderTag = false;
		} else if (APP_PACKAGES.equalsIgnoreCase(localName)) {
			appPackagesTag = false;
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Appends because a parser may deliver one text node in several chunks.
		sb.append(ch, start, length);
	}

}
