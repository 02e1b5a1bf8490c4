/*
 * Derives a launch attribute key from a base attribute by inserting a sanitized extended id
 * between the category key prefix and the rest of the base key.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;

public final class ExtendedLaunchAttribute implements
		ILaunchAttributeProvider {
	public final ILaunchAttributeProvider baseAttribute;
	private final String									extendedId;
	private final ILaunchAttributeProvider category;

	public ExtendedLaunchAttribute(ILaunchAttributeProvider category,
			ILaunchAttributeProvider baseAttribute, String extendedId) {
		super();
		this.category = category;
		Preconditions.checkNotNull(this.category);
		this.baseAttribute = baseAttribute;
		Preconditions.checkNotNull(this.baseAttribute);
		this.extendedId = extendedId;
	}

	public String getKey() {
		String categoryKey = category.getKey();
		String baseKey = baseAttribute.getKey();
		// Assumes the base key starts with the category key; a base key shorter than the category
		// key makes substring throw. For example, category "deploy.security", base
		// "deploy.security.user" and extended id "my app" yield "deploy.security.$my_app$.user".
		String baseSuffix = baseKey.substring(categoryKey.length());
		// <categoryKey>.$<extendedIdToken>$<baseSuffix>
		return new StringBuilder(categoryKey).append('.').append('$').append(computeExtendedIdToken(extendedId)).append('$').append(baseSuffix).toString();
	}

	/**
	 * Replacing '$' keeps the token from clashing with the '$' delimiters in getKey, and spaces
	 * become '_' as well. A null id fails here, because the constructor does not check it.
	 */
	public static final String computeExtendedIdToken(final String extendedId) {
		String token = extendedId;
		token = token.replace('$', '_');
		token = token.replace(' ', '_');
		return token;
	}
}
