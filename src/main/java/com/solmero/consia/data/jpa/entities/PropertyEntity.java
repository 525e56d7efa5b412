/*
 * Stores a named setting as two strings: a server-supplied value and an optional user value. When
 * the user value has non-blank text, getValue returns it instead of the server value. The name is
 * the primary key and the only input to equals and hashCode. Typed constructors store the
 * String.valueOf form of long, int, boolean or double values in serverValue and leave userValue
 * null.
 */
package com.solmero.consia.data.jpa.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = "Property")
public class PropertyEntity {
	
	/**
	 * Primary key; two instances with the same name are equal and refer to the same row.
	 */
	@Column(nullable = false)
	@Id
	private String name;
	
	@Column
	private String serverValue;
	
	@Column
	private String userValue;

	public PropertyEntity() {
	
	}

	public PropertyEntity(final String name, final String serverValue) {
		this.name = name;
		this.serverValue = serverValue;
	}

	public PropertyEntity(final String name, final String serverValue, final String userValue) {
		this.name = name;
		this.serverValue = serverValue;
		this.userValue = userValue;
	}

	/**
	 * new PropertyEntity("limit", 30L) stores serverValue "30"; the double overload with 1.5
	 * stores "1.5".
	 */
	public PropertyEntity(final String name, final long value) {
		this.name = name;
		this.serverValue = String.valueOf(value);
	}

	public PropertyEntity(final String name, final int value) {
		this.name = name;
		this.serverValue = String.valueOf(value);
	}

	public PropertyEntity(final String name, final boolean value) {
		this.name = name;
		this.serverValue = String.valueOf(value);
	}

	public PropertyEntity(final String name, final double value) {
		this.name = name;
		this.serverValue = String.valueOf(value);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getServerValue() {
		return serverValue;
	}

	public void setServerValue(String serverValue) {
		this.serverValue = serverValue;
	}

	public String getUserValue() {
		return userValue;
	}

	public void setUserValue(String userValue) {
		this.userValue = userValue;
	}

	public String getValue() {
		// Blank user text counts as unset: a userValue of "  " falls back to serverValue, while
		// "on" is returned unchanged.
		if ((userValue == null) || (userValue.trim().length() == 0)) {
			return serverValue;
		}

		return userValue;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the name is hashed, in step with equals; a null name gives 31 * 1 + 0 = 31.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// Exact class check, so a subclass instance never equals a PropertyEntity even when the
		// names match.
		if (getClass() != obj.getClass()) {
			return false;
		}

		final PropertyEntity other = (PropertyEntity) obj;

		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		
		builder.append("PropertiesEntity");
		builder.append("{name='").append(name).append('\'');
		builder.append(", serverValue='").append(serverValue).append('\'');
		builder.append(", userValue='").append(userValue).append('\'');
		builder.append('}');
		
		return builder.toString();
	}

}
