/*
 * Reports two structural issues on a domain class: a generalization whose super-class cannot be
 * resolved, and a class with no attributes and no resolvable super-class.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.DomainClassElements;

import org.dom4j.Element;

public class ClassWithoutAttributesCheck extends AbstractWebCheck {
    public ClassWithoutAttributesCheck() {
        super("Class");
    }

    @Override
    protected void doCheck(Element domainClass) {
        // check super-class
    	String name = domainClass.attributeValue("name", "");

    	// An outgoing generalization that does not lead to a resolvable super-class is invalid.
    	// The fix wraps an element-removal fix in a distributed fix for Generalization.
    	if (DomainClassElements.getOutgoingGeneralization(domainClass).isPresent() && !explorer.domainModel().getSuperDomainClass(domainClass).isPresent()) {

    		IFix<?> fix = fixFactory.distributed("Generalization",
    				fixFactory.removeElement("Remove the invalid generalization"));

    		createProblem(StructureProblem.INVALID,"Invalid super-class for the class %s", name).withFix(fix).add();
    	}

    	// check attributes
    	if (DomainClassElements.getAttributes(domainClass).isEmpty() && !explorer.domainModel().getSuperDomainClass(domainClass).isPresent()) {
    		// A class with a resolved super-class is never flagged here, even with an empty
    		// attribute list. A class whose generalization is broken can get both problems.
    		createProblem(DomainProblem.INCONSISTENCY, "Attributes are missing for the class %s", name).add();
    	}
    }
}
