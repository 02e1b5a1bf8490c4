package com.cyderex.commons.mf.modeldoc;

import com.cyderex.commons.startup.commons.Pair;

import java.util.List;

/**
 * A property listed in the documentation of an element: a label and, for each child of the
 * element it covers, the values of its columns (keys).
 */
public interface IModelDocProperty {

	/** How id references in a value are shown. */
	enum IdRefType {
		/** As text. */
		NONE,
		/** As a link named after the referenced element. */
		SINGLE_PATH,
		/** As the path of links from the top element down to the referenced one. */
		FULL_PATH
	}

	String getPropertyId();

	void setModelDocContext(IModelDocContext modelDocContext);

	Pair<ModelDocPropertyValue, IdRefType> getLabel();

	IdRefType getIdRefType();

	/** The columns: key and label. */
	Pair<String, String>[] getKeys();

	/** What the property lists for the element (the element itself for a single value). */
	List<Object> getChildren(Object element);

	Pair<ModelDocPropertyValue, IdRefType> getValue(String key, Object child);

	/** The text shown in place of an id that refers to nothing, null to show nothing. */
	String getInvalidIdRefChar(Object child);
}
