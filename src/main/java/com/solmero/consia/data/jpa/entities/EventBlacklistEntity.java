package com.solmero.consia.data.jpa.entities;

import com.solmero.consia.server.common.EventType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * An Event Blacklist object.
 * 
 */
@Entity(name = "EventBlacklist")
public class EventBlacklistEntity {

	/**
	 * Generated on insert; stays 0 until the entity has been stored.
	 */
	@Id
	@GeneratedValue
	private int id;

	@Column
	private String name;

	/**
	 * The category is stored as the enum constant's name. Renaming an EventType constant leaves
	 * existing rows unreadable as that constant.
	 */
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private EventType category;

	@Column(nullable = false)
	private String filter;

	@Column
	private boolean applyOnCapture;

	@Column
	private boolean applyOnView;

	public EventBlacklistEntity() {
	}

	public EventBlacklistEntity(String name) {
		// Leaves filter null. Because the filter column does not accept null, setFilter must be
		// called before this entity is stored.
		this(name, null, false, false);
	}

	public EventBlacklistEntity(String name, String filter, boolean applyOnCapture, boolean applyOnView) {
		// When no category is given, it defaults to EventType.APP.
		this(name, EventType.APP, filter, applyOnCapture, applyOnView);
	}

	public EventBlacklistEntity(String name, EventType category, String filter, boolean applyOnCapture, boolean applyOnView) {
		this.name = name;
		this.category = category;
		this.filter = filter;
		this.applyOnCapture = applyOnCapture;
		this.applyOnView = applyOnView;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the filter
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * @param filter
	 *            the filter to set
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * @return the category
	 */
	public EventType getCategory() {
		return category;
	}

	/**
	 * @param category
	 *            the category to set
	 */
	public void setCategory(EventType category) {
		this.category = category;
	}

	/**
	 * @return the applyOnCapture
	 */
	public boolean isApplyOnCapture() {
		return applyOnCapture;
	}

	/**
	 * @param applyOnCapture
	 *            the applyOnCapture to set
	 */
	public void setApplyOnCapture(boolean applyOnCapture) {
		this.applyOnCapture = applyOnCapture;
	}

	/**
	 * @return the applyOnView
	 */
	public boolean isApplyOnView() {
		return applyOnView;
	}

	/**
	 * @param applyOnView
	 *            the applyOnView to set
	 */
	public void setApplyOnView(boolean applyOnView) {
		this.applyOnView = applyOnView;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("EventBlacklistEntity [id=").append(id).append(", name=").append(name).append(", category=").append(category).append(", filter=").append(filter)
				.append(", applyOnCapture=").append(applyOnCapture).append(", applyOnView=").append(applyOnView).append("]");
		return builder.toString();
	}

}
