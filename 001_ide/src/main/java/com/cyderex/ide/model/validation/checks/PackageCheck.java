/*
 * Reports every package whose Java package name, compared case-insensitively, is shared with
 * another package of the current project.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.model.elements.PackageElements;
import com.cyderex.model.query.cache.Cache;

import org.dom4j.Element;

public class PackageCheck extends AbstractIfmlCheck {

	public PackageCheck() {
		super("Package");
	}

	@Override
	protected void doCheck(Element pack) {
		Multimap<String, Element> packageClassNames = getPackageByClassName();
		checkDuplicatedPackageNames(packageClassNames, pack);
	}

	private void checkDuplicatedPackageNames(Multimap<String, Element> packageClassNames, Element pack) {
		String packageName = PackageElements.getName(pack).toLowerCase();
		if (packageClassNames.get(packageName).size() > 1) {
			createProblem(
					DomainProblem.IMPLEMENTATION,
					"The Java package name %s is duplicated, therefore producing colliding Java packages.",
					PackageElements.getName(pack)).add();
		}
	}
	
	/**
	 * Groups the packages by lower-cased name, leaving out packages that belong to an external
	 * project. The grouping is requested from the cache with an initializer that builds it when
	 * needed. For example, packages named Com.Shop and com.shop share the key com.shop, so each of
	 * them is reported.
	 */
	private Multimap<String, Element> getPackageByClassName() {
		return cache.get(new Cache.Initializer0<Multimap<String, Element>>() {
			public Multimap<String, Element> init() {
				Multimap<String, Element> packageClassNames = ArrayListMultimap.create();
				for (Element pack : explorer.domainModel().getAllPackages()) {
					if (explorer.getExternalProjectId(pack).isPresent()) {
						continue;
					}
					packageClassNames.put(PackageElements.getName(pack).toLowerCase(), pack);
				}
				return packageClassNames;
			}
		});
	}
	

}
