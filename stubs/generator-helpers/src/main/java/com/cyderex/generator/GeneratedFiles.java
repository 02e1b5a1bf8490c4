package com.cyderex.generator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** STAND-IN (generator engine): the generated files of one kind (descriptors, pages …). */
public class GeneratedFiles implements Iterable<GeneratedPath> {

	private final String label;
	private final List<GeneratedPath> paths = new ArrayList<GeneratedPath>();

	public GeneratedFiles(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void add(GeneratedPath path) {
		paths.add(path);
	}

	public Iterator<GeneratedPath> iterator() {
		return Collections.unmodifiableList(paths).iterator();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GeneratedFiles && label.equals(((GeneratedFiles) obj).label);
	}

	@Override
	public int hashCode() {
		return label.hashCode();
	}

	@Override
	public String toString() {
		return label + paths;
	}
}
