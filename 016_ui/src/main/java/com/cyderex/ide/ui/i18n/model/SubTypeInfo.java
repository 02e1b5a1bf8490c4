/*
 * Copies a subtype's id, name and type once at construction; toString returns the name, the only
 * private field.
 */
package com.cyderex.ide.ui.i18n.model;

import com.cyderex.ide.model.ISubType;

public final class SubTypeInfo {

	public final String id;

	private final String name;

	public final String type;

	public SubTypeInfo(final ISubType subType) {
		this.id = subType.valueOf("@id");
		this.name = subType.valueOf("@name");
		this.type = subType.valueOf("@type");
	}

	@Override
	public String toString() {
		return this.name;
	}

}
