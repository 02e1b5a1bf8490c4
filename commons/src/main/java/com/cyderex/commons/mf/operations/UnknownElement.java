package com.cyderex.commons.mf.operations;

import com.cyderex.commons.mf.IMFElement;

/**
 * An element whose type the project does not know (e.g. a component of a missing plug-in); it is
 * left out of copies.
 */
public final class UnknownElement {

	public final String id;
	public final String qualifiedName;
	public final boolean component;
	public final boolean subComponent;

	public UnknownElement(IMFElement elem, boolean component, boolean subComponent) {
		this.id = elem.valueOf("@id");
		this.qualifiedName = elem.getQualifiedName();
		this.component = component;
		this.subComponent = subComponent;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnknownElement)) {
			return false;
		}
		UnknownElement other = (UnknownElement) obj;
		return id.equals(other.id) && qualifiedName.equals(other.qualifiedName) && component == other.component
				&& subComponent == other.subComponent;
	}

	@Override
	public int hashCode() {
		return id.hashCode() * 31 + qualifiedName.hashCode();
	}

	@Override
	public String toString() {
		return qualifiedName + "[" + id + "]";
	}
}
