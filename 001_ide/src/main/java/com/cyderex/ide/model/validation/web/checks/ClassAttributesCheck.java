/*
 * Validates a domain class against its resolved super-class and its derivation setting. Three
 * mutually exclusive super-class checks run in order: differing durations; both volatile but not
 * in the same volatile scope; and, for non-volatile pairs outside a BPM system model, differing
 * mapping databases. Separately, a derived volatile class not stored in the database gets a
 * problem with a fix that removes its derivation query.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.ide.model.validation.web.DbMappingProblem;
import com.cyderex.model.Constants;
import com.cyderex.model.ProjectType;
import com.cyderex.model.domain.Duration;
import com.cyderex.model.elements.DomainClassElements;

import org.dom4j.Element;
import org.dom4j.QName;

public class ClassAttributesCheck extends AbstractWebCheck {

	
	public ClassAttributesCheck() {
		super("Class");
	}

	@Override
	protected void doCheck(Element domainClass) {
		String domainClassDBId;
		String superClassDBId;
		
		// Only BPM projects can exempt a class, and only when it belongs to the system model. The
		// exemption affects the database comparison alone.
		boolean isSystemModelPart = projectType == ProjectType.BPM
				&& DomainModelHelper.isSystemModelPart(domainClass);
		
		String className = DomainClassElements.getName(domainClass);
		
		Optional<Element> superClass = explorer.domainModel().getSuperDomainClass(domainClass);
		
		// The branches are chained, so a class whose duration differs from its super-class is
		// reported once for duration and never reaches the database comparison.
		if (superClass.isPresent() && 
				DomainClassElements.getDuration(domainClass) != DomainClassElements.getDuration(superClass.get())) {
			createProblem(DomainProblem.INCONSISTENCY,
					"The duration of the class %s is not the same as its super-class %s", className, superClass.get().attributeValue("name")).add();
		}
		else if (superClass.isPresent()
				&& Duration.VOLATILE.equals(DomainClassElements.getDuration(domainClass))
				&& Duration.VOLATILE.equals(DomainClassElements.getDuration(superClass.get()))
				&& !isSameVolatileScope(domainClass, superClass.get())) {
			createProblem(DomainProblem.INCONSISTENCY,
					"The duration of the class %s is not the same as its super-class %s", className, superClass.get().attributeValue("name")).add();
		}
		else if (!isSystemModelPart && superClass.isPresent() 
				&& !Duration.VOLATILE.equals(DomainClassElements.getDuration(domainClass))
				&& !Duration.VOLATILE.equals(DomainClassElements.getDuration(superClass.get()))) {
			domainClassDBId = domainClass.attributeValue(QName.get(
					"database", Constants.MAPPING_NS));
			superClassDBId = superClass.get().attributeValue(QName.get(
					"database", Constants.MAPPING_NS));
			// Both database ids must be set and must resolve before they are compared, so an unset
			// or dangling mapping raises no problem here. The comparison is between the looked-up
			// database elements.
			if (!Strings.isNullOrEmpty(domainClassDBId) 
					&& !Strings.isNullOrEmpty(superClassDBId) 
					&& explorer.getByIdOptional(domainClassDBId).isPresent()
					&& explorer.getByIdOptional(superClassDBId).isPresent()
				) {
				if(!explorer.getByIdOptional(domainClassDBId).equals(explorer.getByIdOptional(superClassDBId))) {
					createProblem(DbMappingProblem.INCONSISTENCY, 
							"The mapping database of the class %s is not the same as its super-class", className).add();
				}
			}
		}
		
		// Volatile classes whose volatileStorage is database may be derived. Any other or absent
		// volatileStorage value makes a derived volatile class an error.
		if (Duration.VOLATILE.equals(DomainClassElements.getDuration(domainClass))
				&& !domainClass.attributeValue("volatileStorage", "").equals("database")
				&& explorer.dataMapping().isDerived(domainClass)) {
			IFix<?> fix = fixFactory.removeInvalidReferenceTokens(
					"Remove the derivation query",
					"derivationQuery");
			createProblem(DomainProblem.IMPLEMENTATION,
					"The class %s is volatile (Java Beans) and therefore cannot be derived",
					className).withFix(fix).add();
		}
	}
}
