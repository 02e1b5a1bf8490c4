/*
 * Validates an Attribute's serverProperty mapping against its class's serverClass and the data
 * service models. A mapping on an attribute whose class is unmapped is reported as unnecessary,
 * with a fix that removes it. An attribute of a mapped class that has no mapping is reported as
 * missing, unless its special behavior forbids mapping. Only after those checks, and only when the
 * data service models are available, is the mapped property name compared with the name resolved
 * from the serverAttribute reference.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.ui.validation.AbstractXMLCheck;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.mobile.DataServiceMappingProblem;
import com.cyderex.model.domain.SpecialBehavior;
import com.cyderex.model.elements.AttributeElements;
import com.cyderex.model.query.domain.SpecialConstraint;

import java.util.Objects;
import java.util.Set;

import org.dom4j.Element;

/**
 * Performs a check on a {@code Attribute} element. Checks whether the attribute
 * mapping is valid.
 */
public class MappedAttributeCheck extends AbstractMappedMobileProjectCheck {

	public MappedAttributeCheck() {
		super("Attribute");
	}

	@Override
	protected void doCheck(Element attribute) {
		Element dClass = AttributeElements.getDomainClass(attribute);
		String serverClass = dClass.attributeValue("serverClass");
		String serverPropertyName = attribute.attributeValue("serverProperty");
		if (Strings.isNullOrEmpty(serverClass) && !Strings.isNullOrEmpty(serverPropertyName)) {
			IFix<?> fix = fixFactory.removeAttribute("Remove unnecessary mapping",
					"serverProperty");
			createProblem(StructureProblem.REFERENCE_UNNECESSARY, "Unnecessary attribute mapping")
					.withFix(fix).add();
			return;
		}
		// May be null; it is fetched before the missing-mapping check so that the synchronize fix
		// is offered only when models exist.
		DataServiceDomainModels dsdm = getDataServiceDomainModels(attribute);
		SpecialBehavior sb = AttributeElements.getSpecialBehavior(attribute).orNull();
		Set<SpecialConstraint> specialConstraintSet;
		if (sb == null) {
			specialConstraintSet = SpecialConstraint.getAllDefault();
		} else {
			specialConstraintSet = SpecialConstraint.getAllByBehavior(sb);
		}
		if (!Strings.isNullOrEmpty(serverClass) && Strings.isNullOrEmpty(serverPropertyName)
				&& !specialConstraintSet.contains(SpecialConstraint.MAPPING_FORBIDDEN)) {
			AbstractXMLCheck.Builder<?> builder = createProblem(
					DataServiceMappingProblem.UNMAPPED_ATTRIBUTE, "Missing attribute mapping");
			if(dsdm != null ) {
				builder.withFix(fixFactory.launchMobileSynchronize());
			}
			builder.add();
			return;
		}
		if (dsdm == null) {
			return;
		}
		String serverAttributeIdRef = attribute.attributeValue("serverAttribute");
		if (!Strings.isNullOrEmpty(serverAttributeIdRef)) {
			String serverAttributeName = null;
			try {
				serverAttributeName = dsdm.getName(attribute, serverAttributeIdRef);
			} catch (MissingDataServiceElementException e) {
				// the server attribute cannot be resolved, its name stays null
			}
			// A serverAttribute reference that cannot be resolved leaves the name null, so any
			// non-null serverPropertyName is reported as invalid; when both are null,
			// Objects.equals treats them as equal and nothing is reported.
			if (!Objects.equals(serverPropertyName, serverAttributeName)) {
				createProblem(DataServiceMappingProblem.INCONSISTENCY, "Invalid attribute mapping")
						.add();
			}
		}

	}
}
