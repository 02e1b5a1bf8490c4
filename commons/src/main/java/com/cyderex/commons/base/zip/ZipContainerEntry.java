package com.cyderex.commons.base.zip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An entry holding other entries: the archive's root or one of its folders. */
public abstract class ZipContainerEntry extends ZipResourceEntry {

	private final Map<String, ZipResourceEntry> children = new LinkedHashMap<String, ZipResourceEntry>();

	ZipContainerEntry(ZipContainerEntry parent, String name) {
		super(parent, name);
	}

	public List<ZipResourceEntry> getChildren() {
		return Collections.unmodifiableList(new ArrayList<ZipResourceEntry>(children.values()));
	}

	/** The entry at the relative path ("a/b.txt"), null when there is none. */
	public ZipResourceEntry getChild(String path) {
		ZipResourceEntry entry = this;
		for (String segment : path.split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (!(entry instanceof ZipContainerEntry)) {
				return null;
			}
			entry = ((ZipContainerEntry) entry).children.get(segment);
			if (entry == null) {
				return null;
			}
		}
		return entry;
	}

	/** All entries below this one, each folder before its content, in archive order. */
	public List<ZipResourceEntry> getDescendants() {
		List<ZipResourceEntry> descendants = new ArrayList<ZipResourceEntry>();
		addDescendants(descendants);
		return descendants;
	}

	private void addDescendants(List<ZipResourceEntry> descendants) {
		for (ZipResourceEntry child : children.values()) {
			descendants.add(child);
			if (child instanceof ZipContainerEntry) {
				((ZipContainerEntry) child).addDescendants(descendants);
			}
		}
	}

	ZipFolderEntry folder(String name) {
		ZipResourceEntry entry = children.get(name);
		if (!(entry instanceof ZipFolderEntry)) {
			entry = new ZipFolderEntry(this, name);
			children.put(name, entry);
		}
		return (ZipFolderEntry) entry;
	}

	void add(ZipResourceEntry entry) {
		children.put(entry.getName(), entry);
	}
}
