/*
 * Checks one layout parameter element against the parameter declarations of the layout that
 * applies to its parent. Elements with no type, or whose parent's style is not among the
 * configured styles, are skipped. The type attribute is matched to an IElementLayout.Type
 * constant, and that constant's type selects the LayoutInfo. The parameter name must be declared
 * there. For boolean and enum declarations the value must also be one of the allowed values, and
 * the fix offered removes the element.
 */
package com.cyderex.ide.model.validation.checks;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.AbstractIfmlCheck;
import com.cyderex.ide.model.validation.LayoutProblem;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.model.ElementNames;
import com.cyderex.model.query.layout.LayoutInfo;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class LayoutParameterCheck extends AbstractIfmlCheck {

	public LayoutParameterCheck() {
		super(ImmutableSet.of(ElementNames.LAYOUT_PARAMETER));
	}

	@Override
	protected void doCheck(Element layoutParameterElement) {
		String type = layoutParameterElement.attributeValue("type");
		if (Strings.isNullOrEmpty(type)) {
			// no parameter type, nothing to check
			return;
		}
		Element parent = layoutParameterElement.getParent();
		// Computed before the style test because it decides which getLayout overload is used
		// further down.
		boolean isComponentConfiguration = ElementNames.LAYOUT_COMPONENT_CONFIGURATION.equals(parent.getQName());
		String style = explorer.layoutModel().getStyle(parent);
		if (!explorer.styles().getConfigured().contains(style)) {
			// not configured style, nothing to check
			return;
		}
		IElementLayout.Type elementType;
		try {
			// Upper-casing makes the match against the enum constant names case-insensitive; an
			// unknown name throws IllegalArgumentException, which is reported as PARAMETER_INVALID
			// instead of failing the check.
			elementType = IElementLayout.Type.valueOf(type.toUpperCase());
		} catch (IllegalArgumentException e) {
			createProblem(LayoutProblem.PARAMETER_INVALID, "The layout parameter type %s doesn't exists.", type).add();
			return;
		}
		LayoutInfo layoutInfo;
		if (isComponentConfiguration) {
			String componentType = parent.attributeValue("componentType");
			// A component configuration is looked up on its own parent together with its
			// componentType attribute; the assert, active only when assertions are enabled, checks
			// that the returned info belongs to that component type.
			layoutInfo = explorer.layoutModel().getLayout(parent.getParent(), elementType.type, componentType);
			assert componentType != null && componentType.equals(layoutInfo.getComponentType());
		} else {
			layoutInfo = explorer.layoutModel().getLayout(parent, elementType.type);
		}
		Map<String, Map<String, String>> declarations = layoutInfo.getParameterDeclarations();
		// A null declaration map is treated as empty, so any name then falls through to the
		// "doesn't exists" problem.
		if (declarations == null) {
			declarations = Collections.emptyMap();
		}
		String name = layoutParameterElement.attributeValue("name");
		// Each declared name maps to a property map; only its "type" and, for enums, "values"
		// entries are read here.
		Map<String, String> properties = declarations.get(name);
		if (properties == null) {
			createProblem(LayoutProblem.PARAMETER_INVALID, "The layout parameter %s doesn't exists.", name).add();
			return;
		}
		final Set<String> availableValues;
		String typeProp = properties.get("type");
		if ("boolean".equals(typeProp)) {
			availableValues = ImmutableSet.of("true", "false");
		} else if ("enum".equals(typeProp)) {
			// Enum values are pipe-separated, so "a|b|c" yields {a, b, c}; a missing "values"
			// entry becomes "" and yields the set {""}.
			availableValues = Sets.newHashSet(
					Splitter.on('|')
							.split(Strings.nullToEmpty(properties.get("values"))));
		} else {
			// Declared types other than boolean and enum have no value constraint here.
			return;
		}
		String value = layoutParameterElement.attributeValue("value");
		// A missing value attribute reads as null, which is in neither set, so it is reported as
		// invalid.
		if (availableValues.contains(value)) {
			return;
		}
		IFix<?> fix = fixFactory.removeElement("Use default value");
		createProblem(LayoutProblem.PARAMETER_VALUE_INVALID, "Invalid value of the layout parameter %s", name)
                                .withFix(fix)
                                .add();
	}
	
}
