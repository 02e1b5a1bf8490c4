/*
 * Checks that each domain "Class" has at least one key attribute and that every key attribute is
 * an integer with the implicit-OID special behavior. A class with no key is reported on the class
 * itself. Problems with a single key attribute are attached to that attribute through addTo, each
 * with a fix that rewrites the one XML attribute at fault.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;
import com.cyderex.model.domain.DataType;
import com.cyderex.model.domain.SpecialBehavior;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.elements.DomainClassElements;

import java.util.List;

import org.dom4j.Element;

public class DomainClassCheck extends AbstractMobileCheck {

	public DomainClassCheck() {
		super("Class");
	}

	@Override
	protected void doCheck(Element dclass) {

		List<Element> keyAttributes = DomainClassElements.getKeyAttributes(dclass);
		if (keyAttributes.isEmpty()) {
			createProblem(DomainProblem.INCONSISTENCY, "Missing key attribute").add();
			return;
		}

		// Both checks run for every key attribute, so one attribute can receive two separate
		// problems: for example, a string key lacking implicitOid gets both a type problem and a
		// behavior problem.
		for (Element attribute : keyAttributes) {
			checkKeyAttributeType(attribute);
			checkKeyAttributeSpecialBehavior(attribute);

		}
	}

	private void checkKeyAttributeType(Element attr) {
		if (!DataType.INTEGER.equals(AttributeElements.getType(attr))) {
			IFix<?> fix = fixFactory.changeAttribute("Change the type to 'integer'", "type",
					"integer");
			createProblem(DomainProblem.IMPLEMENTATION, "The key attribute must be of type 'integer'")
					.withFix(fix).addTo(attr);
		}

	}

	private void checkKeyAttributeSpecialBehavior(Element attr) {
		// An absent specialBehavior attribute reads as null, which never equals the expected
		// value, so it is reported the same way as a wrong value.
		if (!SpecialBehavior.IMPLICIT_OID.getAttributeValue().equals(
				attr.attributeValue("specialBehavior"))) {
			IFix<?> fix = fixFactory.changeAttribute("Fix key attribute", "specialBehavior",
					"implicitOid");
			createProblem(StructureProblem.INVALID, "Invalid key attribute").withFix(fix)
					.addTo(attr);
		}
	}
}
