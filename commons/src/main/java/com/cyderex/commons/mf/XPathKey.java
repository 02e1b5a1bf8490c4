package com.cyderex.commons.mf;

import com.cyderex.commons.internal.mf.MFFactory;

/**
 * A key in the XSLT sense: it indexes the elements matching a pattern by the value of an
 * expression (usually an attribute, "@to"). Read through the key('name', 'value') XPath function.
 */
public final class XPathKey {

	private final String name;
	private final String pattern;
	private final Class<? extends IMFElement> publicType;
	private final String use;

	/**
	 * @param pattern the qualified name of the indexed elements ("db:JoinColumn").
	 */
	public XPathKey(String name, String pattern, String use) {
		this.name = name;
		this.pattern = pattern;
		this.publicType = null;
		this.use = use;
	}

	/**
	 * Indexes the elements of the given type (any element class the factory builds for it).
	 */
	public XPathKey(String name, Class<? extends IMFElement> publicType, String use, MFFactory factory) {
		this.name = name;
		this.pattern = null;
		this.publicType = publicType;
		this.use = use;
	}

	public String getName() {
		return name;
	}

	public String getUse() {
		return use;
	}

	public boolean matches(IMFElement elem, String qualifiedName) {
		if (publicType != null) {
			return publicType.isInstance(elem);
		}
		return pattern.equals(qualifiedName);
	}

	/**
	 * @return whether changing the attribute can change the value this key reads.
	 */
	public boolean isAffectedBy(String attributeQName) {
		return use.equals("@" + attributeQName);
	}

	@Override
	public String toString() {
		return "key(" + name + ", " + (pattern != null ? pattern : publicType.getSimpleName()) + ", " + use + ")";
	}
}
