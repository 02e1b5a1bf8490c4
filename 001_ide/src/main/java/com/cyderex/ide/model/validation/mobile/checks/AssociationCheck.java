/*
 * Reports an association whose mapped name clashes with another association or with a top-level
 * domain class. getElementsByMappedName builds, inside the initializer passed to the inherited
 * cache, a multimap from mapped name to every domain class and every distinct outgoing
 * association. checkConflictingAssociationNames looks up the association's own mapped name there
 * and raises up to two IMPLEMENTATION problems.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.elements.AssociationElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.cache.Cache;

import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class AssociationCheck extends AbstractMobileCheck {

	public AssociationCheck() {
		super("Association");
	}
	
	@Override
	public void doCheck(Element assoc) {
		checkConflictingAssociationNames(assoc);
	}

	private void checkConflictingAssociationNames(Element assoc) {
		String mappedName = explorer.dataMapping().getAssociationClassInfo(assoc).getMappedName();
		// ArrayListMultimap.get returns an empty list, not null, for a name with no entries.
		List<Element> elements = getElementsByMappedName().get(mappedName);
		// A single entry is normally the association itself, so only two or more can mean a clash.
		if(elements.size()>1) {
			boolean foundOtherAssocs = false;
			boolean foundDomainClasses = false;
			for(Element element:elements) {
				// Identity comparison skips the checked association; every other entry counts
				// according to its kind.
				if(element == assoc) {
					continue;
				}
				if(AssociationElements.is(element)) {
					foundOtherAssocs = true;
				}
				if(DomainClassElements.is(element)) {
					foundDomainClasses = true;
				}
				// Once both flags are set the outcome is fixed, so the scan stops.
				if(foundOtherAssocs && foundDomainClasses) {
					break;
				}
			}
			if(foundOtherAssocs) {
				createProblem(DomainProblem.IMPLEMENTATION, "Duplicated association name '%s'", MElements.getName(assoc)).add();
			}
			if(foundDomainClasses) {
				createProblem(DomainProblem.IMPLEMENTATION, "Conflict of association name '%s' with top-level classes", MElements.getName(assoc)).add();
			}
		}
	}

	private ListMultimap<String, Element> getElementsByMappedName() {
		return cache.get(new Cache.Initializer0<ListMultimap<String,Element>>() {
			@Override
			public ListMultimap<String, Element> init() {
				ListMultimap<String, Element> multimap = ArrayListMultimap.create();
				// An association returned by more than one class is put in only once, so each
				// appears a single time under its name.
				Set<Element> foundAssocs = Sets.newHashSet();
				for(Element dclass:explorer.domainModel().getAllDomainClasses()) {
					multimap.put(explorer.dataMapping().getClassInfo(dclass).getMappedName(), dclass);
					for(Element assoc:explorer.domainModel().getOutgoingAssociations(dclass)) {
						if(foundAssocs.add(assoc)) {
							multimap.put(explorer.dataMapping().getAssociationClassInfo(assoc).getMappedName(), assoc);
						}
					}
				}
				return multimap;
			}
		});
	}

}
