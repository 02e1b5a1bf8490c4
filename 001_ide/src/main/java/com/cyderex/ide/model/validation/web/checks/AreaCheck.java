/*
 * Validates an Area's default element. It reports an illegal reference when the default element is
 * missing or does not belong to the area, and offers a fix that removes the default attribute.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.InputPortElements;
import com.cyderex.model.elements.InteractionModelElements;
import com.cyderex.model.elements.MElements;

import org.dom4j.Element;

public class AreaCheck extends AbstractWebCheck {
	public AreaCheck() {
		super("Area");
	}

	@Override
	protected void doCheck(Element area) {
		String name = InteractionModelElements.getName(area);
		// Check the default page
		Element defaultElement = MElements.getDefault(area);
		boolean isInvalid = (defaultElement == null);
		if (!isInvalid) {
			if (InputPortElements.is(defaultElement)) {
				// An input port sits one level deeper, so its grandparent must be this area; for
				// any other default, the direct parent must be. A default owned by another area
				// fails this identity check.
				isInvalid = (area != defaultElement.getParent().getParent());
			} else {
				isInvalid = (area != defaultElement.getParent());
			}
		}
		if (isInvalid) {
			IFix<?> fix = fixFactory.removeAttribute(
					"Remove the invalid defaultPage attribute", "default");
			createProblem(StructureProblem.REFERENCE_ILLEGAL,
					"Invalid default element %s for the area %s",
					defaultElement != null ? defaultElement.attributeValue("name") : null, name).withFix(fix)
					.add();
		}
	}
}
