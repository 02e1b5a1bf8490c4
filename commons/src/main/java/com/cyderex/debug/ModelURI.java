package com.cyderex.debug;

import java.io.Serializable;

/**
 * Points a debug element at what it comes from in the model: <code>scheme:identifier</code>,
 * e.g. <code>id:page1</code> or <code>inparam:unit1.param2</code>.
 */
public final class ModelURI implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String scheme;
	private final String identifier;

	public ModelURI(String scheme, String identifier) {
		this.scheme = scheme;
		this.identifier = identifier;
	}

	/** Parses "scheme:identifier"; null for null, an IllegalArgumentException without scheme. */
	public static ModelURI valueOf(String uri) {
		if (uri == null) {
			return null;
		}
		int colon = uri.indexOf(':');
		if (colon <= 0) {
			throw new IllegalArgumentException("Invalid model URI: " + uri);
		}
		return new ModelURI(uri.substring(0, colon), uri.substring(colon + 1));
	}

	public String getScheme() {
		return scheme;
	}

	public String getIdentifier() {
		return identifier;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ModelURI && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return scheme + ':' + identifier;
	}
}
