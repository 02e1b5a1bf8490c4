package com.cyderex.commons.mf.ui.i18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

import com.cyderex.commons.startup.commons.Pair;

/** A localizable object contributed outside the model (under an {@link I18NRootNodeInfo}): its bundle keys and default messages. */
public class I18NObjectInfo {

	/** The parent object, or the root node for a top object. */
	public final Object parent;
	public final I18NRootNodeInfo rootNode;
	/** The tag of the object in the bundle keys document. */
	public final String type;
	public final String name;
	public final Image image;
	private final Set<Pair<String, String>> entries = new LinkedHashSet<Pair<String, String>>();
	private final List<I18NObjectInfo> children = new ArrayList<I18NObjectInfo>();

	public I18NObjectInfo(Object parent, I18NRootNodeInfo rootNode, String type, String name, Image image) {
		this.parent = parent;
		this.rootNode = rootNode;
		this.type = type;
		this.name = name;
		this.image = image;
		if (parent instanceof I18NObjectInfo) {
			((I18NObjectInfo) parent).children.add(this);
		} else if (parent == rootNode && rootNode != null) {
			rootNode.addChild(this);
		}
	}

	/** Adds a bundle key with its default message. */
	public void addEntry(String key, String defaultMessage) {
		entries.add(new Pair<String, String>(key, defaultMessage));
	}

	/** The keys and default messages of the object, with those of its descendants when asked. */
	public Set<Pair<String, String>> getEntries(boolean includeChildren) {
		Set<Pair<String, String>> result = new LinkedHashSet<Pair<String, String>>(entries);
		if (includeChildren) {
			for (I18NObjectInfo child : children) {
				result.addAll(child.getEntries(true));
			}
		}
		return result;
	}

	public List<I18NObjectInfo> getChildren() {
		return Collections.unmodifiableList(children);
	}

	@Override
	public String toString() {
		return name;
	}
}
