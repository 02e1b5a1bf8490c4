/*
 * Validates an Association element in several independent passes. It first reports missing direct
 * or inverse roles. When both the sourceClass and targetClass ids resolve, it checks whether a
 * one-to-many association over a derived class is itself derived, and whether the two class
 * durations and volatile storages agree. It then reports roles that are both derived, and
 * many-valued roles running from a singleton class, attaching fixes that remove derivationQuery or
 * set maxCard to "1". Each problem is built with createProblem and only registered once add() is
 * called.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.domain.Cardinality;
import com.cyderex.model.domain.Duration;
import com.cyderex.model.elements.AssociationElements;
import com.cyderex.model.elements.DomainClassElements;
import com.cyderex.model.elements.RoleElements;

import org.dom4j.Element;

public class AssociationCheck extends AbstractIfmlCheck {

	public AssociationCheck() {
		super("Association");
	}

	@Override
	public void doCheck(Element association) {
		String name = AssociationElements.getName(association);
		Element associationRole1 = AssociationElements.getDirectRole(association);
		Element associationRole2 = AssociationElements.getInverseRole(association);

		// The branches are exclusive, so at most one missing-role problem is raised, and the later
		// passes still run with whichever roles are present.
		if (associationRole1 == null && associationRole2 == null) {
			createProblem(StructureProblem.REFERENCE_MISSING, "Source role and target role not defined for the association %s", name).add();
		} else if (associationRole1 == null) {
			createProblem(StructureProblem.REFERENCE_MISSING, "Source role not defined for the association %s", name).add();
		} else if (associationRole2 == null) {
			createProblem(StructureProblem.REFERENCE_MISSING, "Target role not defined for the association %s", name).add();
		}

		// A missing sourceClass or targetClass attribute defaults to an empty id.
		Optional<Element> sourceClassOpt = explorer.getByIdOptional(association.attributeValue("sourceClass", ""));
		Optional<Element> targetClassOpt = explorer.getByIdOptional(association.attributeValue("targetClass", ""));
		Element sourceClass = null;
		Element targetClass = null;

		// sourceClass and targetClass stay null unless both ids resolve, which gates the whole
		// class-based block below.
		if(sourceClassOpt.isPresent() && targetClassOpt.isPresent()) {
			sourceClass = AssociationElements.getSource(association);
			targetClass = AssociationElements.getTarget(association);
		}

		if(sourceClass != null && targetClass != null) {
			
			// Derived associations skip the cardinality test, since only non-derived ones must
			// follow a derived parent class.
			if (!explorer.dataMapping().isDerived(association)) {
				boolean isMany1 = RoleElements.getMaxCardinality(associationRole1) == Cardinality.MANY;
				boolean isMany2 = RoleElements.getMaxCardinality(associationRole2) == Cardinality.MANY;

				// Only a one-to-many shape picks a parent. For example, if role1 has max MANY and
				// role2 does not, isMany1 is true, so parentClass is targetClass.
				if (isMany1 != isMany2) {
					Element parentClass = !isMany1 ? sourceClass : targetClass;
					
					if (explorer.dataMapping().isDerived(parentClass)) 
						createProblem(DomainProblem.DERIVATION_INCONSISTENCY, "The association %s over the derived class %s must be derived", name, parentClass.attributeValue("name", "")).add();
				}
			}
			
			boolean isVolatileSourceClass = Duration.VOLATILE.equals(DomainClassElements.getDuration(sourceClass));
			boolean isVolatileTargetClass = Duration.VOLATILE.equals(DomainClassElements.getDuration(targetClass));

			// The else-if chain reports at most one duration problem. Storage and derived-role
			// checks only run when both classes are volatile.
			if (isVolatileSourceClass != isVolatileTargetClass) {
				createProblem(DomainProblem.IMPLEMENTATION, "The association %s is defined over two classes with different durations.", name).add();
			} else if (isVolatileSourceClass && isVolatileTargetClass && !isSameVolatileScope(sourceClass, targetClass)) {
				createProblem(DomainProblem.IMPLEMENTATION, "The association %s is defined over two volatile classes with different storages.", name).add();
			} else if (isVolatileSourceClass && isVolatileTargetClass && !isVolatileDB(sourceClass) && !isVolatileDB(targetClass)) {
				if ((associationRole1 != null) && !Strings.isNullOrEmpty(associationRole1.attributeValue("derivationQuery", ""))) {
					String associationRole1Name = associationRole1.attributeValue("name", "");

					IFix<?> fix = fixFactory.removeAttribute("Remove the derivation query", "derivationQuery");
					// The removal fix is wrapped with the expression id('<role id>') built from
					// the role's id attribute, so it is addressed to the role rather than to the
					// association.
					fix = fixFactory.distributed("id('" + associationRole1.attributeValue("id") + "')", fix);
					createProblem(DomainProblem.IMPLEMENTATION, "The source role %s of the association %s cannot be derived because it is defined over two volatile classes.",
						associationRole1Name, name).withFix(fix).add();
				}
				if ((associationRole2 != null) && !Strings.isNullOrEmpty(associationRole2.attributeValue("derivationQuery", ""))) {
					String associationRole2Name = associationRole2.attributeValue("name", "");
					IFix<?> fix = fixFactory.removeAttribute("Remove the derivation query", "derivationQuery");
					fix = fixFactory.distributed("id('" + associationRole2.attributeValue("id") + "')", fix);
					createProblem(DomainProblem.IMPLEMENTATION, "The target role %s of the association %s cannot be derived because it is defined over two volatile classes.",
						associationRole2Name, name).withFix(fix).add();
				}
			}
		}
		
		// Runs whether or not the classes resolved. The two fixes are alternatives, addressed
		// through "AssociationRole1" and "AssociationRole2" rather than through ids.
		if (associationRole1 != null && associationRole2 != null
				&& !Strings.isNullOrEmpty(associationRole1.attributeValue("derivationQuery", ""))
				&& !Strings.isNullOrEmpty(associationRole2.attributeValue("derivationQuery", ""))) {
			IFix<?> fix1 = fixFactory.removeAttribute("Remove the derivation query of the source role", "derivationQuery");
			fix1 = fixFactory.distributed("AssociationRole1", fix1);

			IFix<?> fix2 = fixFactory.removeAttribute("Remove the derivation query of the target role", "derivationQuery");
			fix2 = fixFactory.distributed("AssociationRole2", fix2);

			createProblem(DomainProblem.DERIVATION_INCONSISTENCY, "Both roles of the association %s are derived.", name).withFix(fix1).withFix(fix2).add();
		}
		
		// The match is on the exact strings "true" for singleton and "N" for maxCard. For example,
		// a singleton source with an inverse maxCard of "N" gets a fix setting it to "1".
		if(sourceClass != null && associationRole2 != null
				&& "true".equals(sourceClass.attributeValue("singleton")) && "N".equals(associationRole2.attributeValue("maxCard"))) {
			IFix<?> fix = fixFactory.changeAttribute("Change the inverse max cardinality", "maxCard", "1");
			fix = fixFactory.distributed("AssociationRole2", fix);

			createProblem(DomainProblem.INCONSISTENCY, "The inverse max cardinality of an the association %s from a singleton class cannot be many.", name).withFix(fix).add();
		}
		
		// Mirror of the singleton check above for the target class and the direct role.
		if(targetClass != null && associationRole1 != null
				&& "true".equals(targetClass.attributeValue("singleton")) && "N".equals(associationRole1.attributeValue("maxCard"))) {
			IFix<?> fix = fixFactory.changeAttribute("Change the direct max cardinality", "maxCard", "1");
			fix = fixFactory.distributed("AssociationRole1", fix);

			createProblem(DomainProblem.INCONSISTENCY, "The direct max cardinality of an the association %s to a singleton class cannot be many.", name).withFix(fix).add();
		}
	}

	/**
	 * Returns false for a null class, and also when volatileStorage is absent, because it then
	 * defaults to an empty string.
	 */
	private boolean isVolatileDB(Element dClass) {
		if (dClass != null && dClass.attributeValue("volatileStorage", "").equals("database")) {
			return true;
		}
		return false;
	}

}
