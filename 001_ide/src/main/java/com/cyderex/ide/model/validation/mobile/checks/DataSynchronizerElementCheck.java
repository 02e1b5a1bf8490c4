/*
 * Flags DomainModel, Package and Class elements that turn on periodic synchronization without
 * giving an interval, and points the user at the mapping property tab.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.mobile.AbstractMobileCheck;

import org.dom4j.Element;

/**
 * A check to verify the <code>dataSyncPeriodically</code> and <code>dataSyncInterval</code>
 * attributes of 'DomainModel', 'Package' and 'Class' elements.
 */
public class DataSynchronizerElementCheck extends AbstractMobileCheck {

	public DataSynchronizerElementCheck() {
		super(toQNames("DomainModel", "Package", "Class"));
	}

	@Override
	protected void doCheck(Element element) {
		// Only the exact string "true" turns the rule on, so an absent attribute or "TRUE" does
		// not; an empty interval counts as missing just like an absent one.
		if ("true".equals(element.attributeValue("dataSyncPeriodically"))
				&& Strings.isNullOrEmpty(element.attributeValue("dataSyncInterval"))) {
			createProblem(StructureProblem.MISSING, "Missing synchronization interval")
					.propertyTabId(WebMLPropertyGroup.MAPPING.getId()).add();
		}
	}
}
