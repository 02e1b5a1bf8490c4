/*
 * Lists the kinds of resource a style project can hold, each with a stored value, a label, the
 * file extensions it claims and a client or server scope. Lookups by value or by label fall back
 * to UNKNOWN. getPreferred picks a type from a file's extension.
 */
package com.cyderex.ide.styles.internal.core;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;

public enum ResourceModelType {
	/**
	 * Null arguments become "" for value and label and an empty extension set, and the scope stays
	 * null.
	 */
	UNKNOWN(null, null, null, null),
	JS_DECLARATION("jsptaglib", "JSP Tag Library", null, Scope.SERVER),
	JAVA_SCRIPT("javascript", "JavaScript", Sets.newHashSet("js"), Scope.CLIENT),
	CSS_STYLESHEET("css", "CSS Stylesheet", Sets.newHashSet("css"), Scope.CLIENT),
	/**
	 * Claims "css" like CSS_STYLESHEET. Because getPreferred checks types in declaration order, a
	 * .css file always maps to CSS_STYLESHEET.
	 */
	NATIVE_PLUGIN("nativePlugin", "Native Plugin", Sets.newHashSet("css"), Scope.CLIENT)
	;

	public enum Scope { CLIENT, SERVER }

	public final String value;
	public final String label;
	public final Scope scope;
	private final Collection<String> fileExtensions;

	ResourceModelType(String value, String label, Collection<String> fileExtensions, Scope scope) {
		this.value = Strings.nullToEmpty(value);
		this.label = Strings.nullToEmpty(label);
		if (fileExtensions == null) {
			this.fileExtensions = Collections.emptySet();
		} else {
			// The caller's set is wrapped rather than copied into a new collection.
			this.fileExtensions = Collections.unmodifiableCollection(fileExtensions);
		}
		this.scope = scope;
	}

	private static final Map<String, ResourceModelType> BY_VALUE;
	private static final Map<String, ResourceModelType> BY_LABEL;
	static {
		Map<String, ResourceModelType> valueMap = Maps.newHashMap();
		Map<String, ResourceModelType> labelMap = Maps.newHashMap();
		// Each type is keyed by its value and by its label, so "" maps to UNKNOWN in both maps.
		for (ResourceModelType t : values()) {
			valueMap.put(t.value, t);
			labelMap.put(t.label, t);
		}
		BY_VALUE = Collections.unmodifiableMap(valueMap);
		BY_LABEL = Collections.unmodifiableMap(labelMap);
	}

	public static ResourceModelType getByValue(String value) {
		final ResourceModelType result = BY_VALUE.get(value);
		if (result != null) {
			return result;
		}
		return UNKNOWN;
	}

	public static ResourceModelType getByLabel(String label) {
		final ResourceModelType result = BY_LABEL.get(label);
		if (result != null) {
			return result;
		}
		return UNKNOWN;
	}

	/**
	 * Returns null for a null resource, a folder, a file without an extension, or an extension no
	 * type claims. The extension is lower-cased, so "Main.JS" gives JAVA_SCRIPT.
	 */
	public static ResourceModelType getPreferred(IResource choosenFile) {
		if (choosenFile == null || choosenFile instanceof IFolder) return null;
		final String ext = Strings.nullToEmpty(choosenFile.getFileExtension()).toLowerCase();
		if (Strings.isNullOrEmpty(ext)) return null;
		for (ResourceModelType type : values()) {
			if (type.fileExtensions.contains(ext)) {
				return type;
			}
		}
		return null;
	}
}
