/*
 * Reports implementation clashes for one domain class: its mapped class name must be unique,
 * ignoring case, among domain classes without an external project id, and the field names of its
 * attributes and outgoing roles must not be "class" or collide ignoring case. doCheck reads the
 * cached class-name index, checks the class name against it, then checks field names, and each
 * finding carries a rename fix.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.RoleElements;
import com.cyderex.model.query.cache.Cache;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class DomainClassCheck extends AbstractIfmlCheck {
	public DomainClassCheck() {
		super("Class");
	}
	

	@Override
	protected void doCheck(final Element domainClass) {
		Multimap<String, Element> entityClassNames = getDClassByClassName();
		checkDuplicatedClassNames(entityClassNames, domainClass);
		checkFieldNames(domainClass);
	}

	/**
	 * Attributes and outgoing roles are grouped separately by lower-cased field name, so an
	 * attribute and a role sharing a name are not compared with each other. Example: attributes
	 * "Code" and "code" share the key "code", and both get a duplicate problem, each with its own
	 * fix.
	 */
	private void checkFieldNames(final Element domainClass) {
		// Holds the ids already reported as duplicated, so no element gets that problem twice; the
		// same set serves both attributes and roles.
		Set<String> duplicatedNameIds = Sets.newHashSet();
		final MultiValueMap attributesNames = new MultiValueMap();
		for (final Element attr : explorer.domainModel().getAttributes(domainClass)) {
			attributesNames.put(explorer.dataMapping().getFieldName(attr).toLowerCase(), attr);
		}
		final Set<String> attributesNamesKeySet = attributesNames.keySet();
		for (String key : attributesNamesKeySet) {
			final List<Element> elements = (List<Element>) attributesNames.get(key);
			for (Element elem : elements) {
				if (key.equalsIgnoreCase("class")) {
					IFix<?> fix = fixFactory.fixInvalidName("Rename the element");
					// The rename fix is wrapped with an id('...') expression that selects this
					// attribute by its id.
					fix = fixFactory.distributed("id('"+AttributeElements.getId(elem)+"')", fix);
					createProblem(DomainProblem.IMPLEMENTATION,
							"The name %s is invalid.",
							MElements.getName(elem)).withFix(fix).add();
				}
			}
			if (elements.size()>1) {
				for (Element elem : elements) {
					// Duplicates are not reported when the class or any ancestor has a non-empty
					// ownerProjectId; the set add runs only after that test passes and returns
					// false for an id already reported.
					if (Elements.selectSingleElement(domainClass, "ancestor-or-self::*[string(@ownerProjectId) != '']")==null && duplicatedNameIds.add(AttributeElements.getId(elem))) {
						IFix<?> fix = fixFactory.fixFieldName("Rename the element to avoid Java field name duplication");
						fix = fixFactory.distributed("id('"+AttributeElements.getId(elem)+"')", fix);
						createProblem(DomainProblem.IMPLEMENTATION,
								"The field name %s is duplicated.",
								MElements.getName(elem)).withFix(fix).add();
					}
				}
			}
		}
		
		// Roles follow the same steps as attributes, with ids read through RoleElements.
		final MultiValueMap rolesNames = new MultiValueMap();
		for (final Element role : explorer.domainModel().getOutgoingRoles(domainClass)) {
			rolesNames.put(explorer.dataMapping().getFieldName(role).toLowerCase(), role);
		}
		final Set<String> rolesNamesKeySet = rolesNames.keySet();
		for (String key : rolesNamesKeySet) {
			final List<Element> elements = (List<Element>) rolesNames.get(key);
			for (Element elem : elements) {
				if (key.equalsIgnoreCase("class")) {
					IFix<?> fix = fixFactory.fixInvalidName("Rename the element");
					fix = fixFactory.distributed("id('"+RoleElements.getId(elem)+"')", fix);
					createProblem(DomainProblem.IMPLEMENTATION,
							"The name %s is invalid.",
							MElements.getName(elem)).withFix(fix).add();
				}
			}
			if (elements.size()>1) {
				for (Element elem : elements) {
					if (Elements.selectSingleElement(domainClass, "ancestor-or-self::*[string(@ownerProjectId) != '']")==null && duplicatedNameIds.add(RoleElements.getId(elem))) {
						IFix<?>	fix = fixFactory.fixFieldName("Rename the element to avoid Java field name duplication");
						fix = fixFactory.distributed("id('"+RoleElements.getId(elem)+"')", fix);
						createProblem(DomainProblem.IMPLEMENTATION,
								"The field name %s is duplicated.",
								MElements.getName(elem)).withFix(fix).add();
					}
				}
			}
		}
	}

	/**
	 * Maps each lower-cased mapped class name to every domain class using it, skipping classes
	 * that have an external project id; the map is produced by the initializer passed to
	 * cache.get.
	 */
	private Multimap<String, Element> getDClassByClassName() {
		return cache.get(new Cache.Initializer0<Multimap<String,Element>>() {
			
			@Override
			public Multimap<String, Element> init() {
				final Multimap<String, Element> entityClassNames = ArrayListMultimap.create();
				for (final Element dClass : explorer.domainModel().getAllDomainClasses()) {
					if (!explorer.getExternalProjectId(dClass).isPresent()) {
						entityClassNames.put(explorer.dataMapping().getClassInfo(dClass).getMappedName().toLowerCase(),dClass);
					}
				}
				return entityClassNames;
			}
		});
	}
	
	private void checkDuplicatedClassNames(final Multimap<String, Element> entityClassNames, final Element dClass) {
		final String dClassName = explorer.dataMapping().getClassInfo(dClass).getMappedName().toLowerCase();
		
		// A name missing from the index, as for an external class, yields an empty list and no
		// problem. Example: "Order" and "ORDER" both index as "order", so the size is two and the
		// class under check is reported.
		if (entityClassNames.get(dClassName).size() > 1) {
			List<String> classIds = Lists.newArrayList();
			for (final Element c : entityClassNames.get(dClassName)) {
				classIds.add(DomainClassElements.getId(c));
			}
			// The fix receives the ids of all the clashing classes, joined by single spaces.
			final IFix<?> fix = fixFactory.fixClassName("Rename the elements to avoid class name duplication.", StringUtils.join(classIds," "));
			createProblem(DomainProblem.IMPLEMENTATION,
					"The class name %s is duplicated.", DomainClassElements.getName(dClass)).withFix(fix).add();
			return;
		}
	}

}
