package com.cyderex.mf.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The elements changed during an update session.
 */
public final class ModelChangedEvent {

	private final IModelDocument document;
	private final Set<IModelElement> elements;

	public ModelChangedEvent(IModelDocument document, Set<IModelElement> elements) {
		this.document = document;
		this.elements = Collections.unmodifiableSet(new LinkedHashSet<IModelElement>(elements));
	}

	public IModelDocument getDocument() {
		return document;
	}

	/** The elements whose properties or children changed. */
	public Set<IModelElement> getElements() {
		return elements;
	}
}
