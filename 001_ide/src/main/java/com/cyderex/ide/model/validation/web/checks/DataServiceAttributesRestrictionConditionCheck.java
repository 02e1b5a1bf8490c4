/*
 * In data service projects, requires an AttributesRestrictionCondition's value exactly when its
 * predicate takes an operand. A missing required value is reported as MISSING. A value set for a
 * predicate that takes none is reported as INVALID, with a fix that removes it.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.ProjectType;

import org.dom4j.Element;

public class DataServiceAttributesRestrictionConditionCheck extends AbstractWebCheck {
	
	public DataServiceAttributesRestrictionConditionCheck() {
		super("AttributesRestrictionCondition");
	}
	
	@Override
	protected void doCheck(Element attrCond) {
		if (!ProjectType.DATASERVICE.equals(explorer.getProjectType())) {
			return;
		}
		
		if (Strings.isNullOrEmpty(attrCond.attributeValue("value"))) {
			if (isValueRequired(attrCond)) {
				createProblem(StructureProblem.MISSING, "Unspecified 'Value' property").add();
			}
			return;
		}
		if (!isValueRequired(attrCond)) {
			IFix<?> fix = fixFactory.removeAttribute("Remove unnecessary property", "value");
			createProblem(StructureProblem.INVALID, "Unnecessary 'Value' property set").withFix(fix).add();
		}
	}

	private boolean isValueRequired(Element attrCond) {
		// The predicates empty, notEmpty, null and notNull take no value. Any other predicate,
		// including an absent one, requires a value.
		String predicate = attrCond.attributeValue("predicate");
		if ("empty".equals(predicate)
				|| "notEmpty".equals(predicate)
				|| "null".equals(predicate)
				|| "notNull".equals(predicate)) {
			return false;
		}
		return true;
	}
}
