/*
 * Flags backward jump events that still carry a target or back target. Each non-empty attribute
 * raises its own INVALID problem, and each problem has a fix that removes just that attribute.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;
import com.cyderex.model.elements.EventElements;

import org.dom4j.Element;

public class JumpEventCheck extends AbstractWebCheck {
	private static final String MSG = "The %s property is useless for a backward jump event.";

	public JumpEventCheck() {
		super("JumpEvent");
	}

	@Override
	protected void doCheck(Element jumpEvent) {
		// Only the exact value "true" marks the event as backward. A missing attribute or any
		// other value skips both checks.
		if(!"true".equals(jumpEvent.attributeValue("backward"))) return;
		
		if(!Strings.isNullOrEmpty(jumpEvent.attributeValue("target"))) {
			IFix<?> fix = fixFactory.removeAttribute("target");
			createProblem(StructureProblem.INVALID, MSG, "Target",  EventElements.getName(jumpEvent))
					 .withFix(fix).add();
		}
		
		if(!Strings.isNullOrEmpty(jumpEvent.attributeValue("backTarget"))) {
			IFix<?> fix = fixFactory.removeAttribute("backTarget");
			createProblem(StructureProblem.INVALID, MSG, "Back Target",  EventElements.getName(jumpEvent))
					 .withFix(fix).add();
		}

	}


}
