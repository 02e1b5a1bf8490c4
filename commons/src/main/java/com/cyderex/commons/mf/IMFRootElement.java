package com.cyderex.commons.mf;

import com.cyderex.commons.mf.operations.MFUpdater;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The root element of a model: it indexes the elements of its document by id, by qualified name
 * and by XPath key.
 */
public interface IMFRootElement extends IMFElement {

	MFUpdater getModelUpdater();

	IMFIdProvider getIdProvider();

	void setIdProvider(IMFIdProvider idProvider);

	Collection<IMFElement> getElementsWithId();

	List<IMFElement> getElementsById(String ids);

	List<IMFElement> getElementsByKey(String name, String value);

	Set<String> getIdsByFinalId(String id);

	Map<String, Set<String>> getIdsByFinalIdMap();

	long getChildrenCountDeeply();

	void setElementExpander(IMFExpander expander);

	IMFExpander getElementExpander();
}
