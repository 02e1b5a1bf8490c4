/*
 * Adds to a structured selection a map of named values, set by whoever builds the selection and
 * read back by key by whoever receives it.
 */
package com.cyderex.commons.eclipse.ui.viewers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.StructuredSelection;

/** A structured selection carrying named values for whoever receives it. */
public class StructuredSelectionWithData extends StructuredSelection {

	private final Map<String, Object> data = new HashMap<String, Object>();

	public StructuredSelectionWithData(Object element) {
		super(element);
	}

	public StructuredSelectionWithData(Object[] elements) {
		super(elements);
	}

	/**
	 * A null value removes the key, so getData returns null for it, just as for a key that was
	 * never set.
	 */
	public void setData(String key, Object value) {
		if (value == null) {
			data.remove(key);
		} else {
			data.put(key, value);
		}
	}

	public Object getData(String key) {
		return data.get(key);
	}
}
