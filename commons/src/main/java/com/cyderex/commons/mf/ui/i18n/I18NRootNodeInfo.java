package com.cyderex.commons.mf.ui.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.startup.commons.Pair;

/** A group of localizable objects contributed for a model (see {@link I18NExtensionHelper}). */
public class I18NRootNodeInfo {

	public final IMFRootElement rootElement;
	public final String name;
	private final int type;
	private final List<I18NObjectInfo> children = new ArrayList<I18NObjectInfo>();

	/** @param type the code under which the group's bundle entries are kept */
	public I18NRootNodeInfo(IMFRootElement rootElement, String name, int type) {
		this.rootElement = rootElement;
		this.name = name;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	void addChild(I18NObjectInfo child) {
		children.add(child);
	}

	public List<I18NObjectInfo> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** The keys and default messages of all the objects of the group. */
	public Set<Pair<String, String>> getEntries() {
		Set<Pair<String, String>> result = new LinkedHashSet<Pair<String, String>>();
		for (I18NObjectInfo child : children) {
			result.addAll(child.getEntries(true));
		}
		return result;
	}

	@Override
	public String toString() {
		return name;
	}
}
