/*
 * Classifies a model element by the nearest realm definer found by walking up its parent chain,
 * starting with the element itself, and maps it to UML, IFML or OML, or UNKNOWN.
 */
package com.cyderex.ide.core;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IIFMLRealmDefiner;
import com.cyderex.ide.model.IOMLRealmDefiner;
import com.cyderex.ide.model.IRealmDefiner;
import com.cyderex.ide.model.IUMLRealmDefiner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum Realm {
	UML, IFML, OML, UNKNOWN;

	@Nonnull
	public static Realm get(@Nonnull IMFElement element) {
		IRealmDefiner realmDefiner = getRealmDefiner(element);
		// Checks run in order, so a definer matching several realm interfaces is classed as the
		// first match.
		if (realmDefiner instanceof IUMLRealmDefiner) {
			return UML;
		} else if (realmDefiner instanceof IIFMLRealmDefiner) {
			return IFML;
		} else if (realmDefiner instanceof IOMLRealmDefiner) {
			return OML;
		}
		return UNKNOWN;
	}

	@Nullable
	public static IRealmDefiner getRealmDefiner(@Nonnull IMFElement element) {
		// The element must have a root element, or a NullPointerException is thrown before the
		// walk starts.
		Preconditions.checkNotNull(element.getRootElement());
		IMFElement e = element;
		while (e != null) {
			if (e instanceof IRealmDefiner) {
				return (IRealmDefiner) e;
			}
			e = e.getParentElement();
		}
		return null;
	}
}
