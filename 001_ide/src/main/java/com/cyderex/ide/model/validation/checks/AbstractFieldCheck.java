/*
 * Gives field checks a shared test that a field's declared type matches the type of the domain
 * attribute it references. It resolves the field's component definition, finds its "attribute"
 * property, and compares types only when the parent component yields a class id through that
 * property's expression.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.model.elements.FieldElements;

import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Base class for field checks.
 */
abstract class AbstractFieldCheck extends AbstractIfmlCheck {

	protected AbstractFieldCheck(Set<QName> qnames) {
		super(qnames);
	}

	protected AbstractFieldCheck(String localName) {
		super(localName);
	}

	protected final void doCheckFieldAttributeType(final Element field) {
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(projectType);
		IPluginPropertyHolder<?, ?, ?> fieldDef = UnitHelper.getTypeByName(UnitHelper.getNamePath(field), null, //
				componentsProjectType);
		// A component of unknown type is reported by the component definition check.
		if (fieldDef == null) {
			return;
		}
		// Only the first ATTRIBUTES property whose attributeName is "attribute" is examined; the
		// break below ends the loop after it, whatever the outcome.
		for (IPluginProperty<?> property : fieldDef.getProperties(IComponentProperty.Type.ATTRIBUTES)) {
			if (!"attribute".equals(property.get("attributeName"))) {
				continue;
			}
			Element component = field.getParent();
			// classIdExpr is evaluated as an XPath expression on the field's parent component; an
			// empty result means no data class is bound, so no type check runs.
			String dClassId = component.valueOf(property.get("classIdExpr"));
			if (!Strings.isNullOrEmpty(dClassId)) {
				Optional<Element> attribute = explorer.getByIdOptional(field.attributeValue("attribute", ""));
				String fieldAttrType = field.attributeValue("type", "");
				// A missing referenced attribute or an empty field type skips the check. Example:
				// field type "string" and attribute type "integer" report "expecting 'integer' but
				// got 'string'".
				if (attribute.isPresent() && !Strings.isNullOrEmpty(fieldAttrType)) {
					String dclassAttrType = attribute.get().attributeValue("type", "");
					if (!fieldAttrType.equals(dclassAttrType)) {
						String fieldName = FieldElements.getName(field);
						createProblem(InteractionProblem.DATA_IMPLEMENTATION,
								"The field '%s' has an invalid type, expecting '%s' but got '%s'", fieldName, dclassAttrType,
								fieldAttrType).add();
					}
				}
			}
			break;
		}
	}
}
