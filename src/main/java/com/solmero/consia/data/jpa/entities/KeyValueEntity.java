package com.solmero.consia.data.jpa.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity(name = KeyValueTableConstants.TABLE_NAME)
public class KeyValueEntity {

	@Column(nullable = false)
	@Id
	private String name;

	@Column
	private String value;

	public KeyValueEntity() {

	}

	public KeyValueEntity(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public KeyValueEntity(String name, long value) {
		this.name = name;
		this.value = String.valueOf(value);
	}

	public KeyValueEntity(String name, int value) {
		this.name = name;
		this.value = String.valueOf(value);
	}

	public KeyValueEntity(String name, boolean value) {
		this.name = name;
		this.value = String.valueOf(value);
	}

	public KeyValueEntity(String name, double value) {
		this.name = name;
		this.value = String.valueOf(value);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int hashCode() {
		return (name == null) ? 0 : name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		KeyValueEntity other = (KeyValueEntity) obj;
		return (name == null) ? other.name == null : name.equals(other.name);
	}

	@Override
	public String toString() {
		return "KeyValueEntity [name=" + name + ", value=" + value + "]";
	}
}
