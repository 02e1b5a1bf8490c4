/*
 * Wraps a Package element, a domain class container that can nest further packages, and collects
 * domain classes across the whole subtree.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Sets;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPackage;

import java.util.Collection;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Package extends DomainClassContainer implements IPackage {

	public static final QName QNAME = getQName("Package");

	private static final Class<IPackage> PUBLIC_TYPE = IPackage.class;

	public Package(Element element, String modelId) {
		super(element, modelId);
	}

	@Override
	public final Class<IPackage> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final Collection<IDomainClass> getAllDomainClasses() {
		// Recursion descends through every nested package. The hash set merges duplicates, and the
		// result has no defined order; a package holding classes A and B with a subpackage holding
		// C yields {A, B, C}.
		Set<IDomainClass> entities = Sets.newHashSet();
		entities.addAll(getDomainClassList());
		for (IPackage pkg : getPackageList()) {
			entities.addAll(pkg.getAllDomainClasses());
		}
		return entities;
	}
}
