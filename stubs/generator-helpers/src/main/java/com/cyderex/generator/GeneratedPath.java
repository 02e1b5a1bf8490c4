package com.cyderex.generator;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * STAND-IN (generator engine): a file the generator writes for a model element, relative to the
 * output folder, with the model elements it belongs to (outermost first).
 */
public class GeneratedPath {

	private final String path;
	private final List<Element> context;

	public GeneratedPath(String path, List<Element> context) {
		this.path = path;
		this.context = Collections.unmodifiableList(context);
	}

	/** The path below the output folder, with '/' separators. */
	public String getPath() {
		return path;
	}

	public List<Element> getContext() {
		return context;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GeneratedPath && path.equals(((GeneratedPath) obj).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
