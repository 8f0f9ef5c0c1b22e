package com.obleria.droidlfv2.model;

/**
 * An id and its description, as read from an entity table. The no-arg constructor leaves both null.
 */
public class SimpleEntity {

	public String id;
	public String description;

	public SimpleEntity() {
	}

	public SimpleEntity(String id, String description) {
		this.id = id;
		this.description = description;
	}
}
