/*
 * Links validation-rule model elements to the validation containers that ComponentsCore holds. A
 * model element is first climbed to its nearest IVRulesContainer owner to build
 * ValidationSearchCriteria, scoped by project and referenced projects and by owner kind: domain
 * class, attribute, component or sub-component. The rule is then looked up by qualified name, or
 * by its slash path below "VRules" for sub-rules. A string-path variant derives the same criteria
 * from the path's leading segments. Tree-walking helpers collect rule-like descendants and owners.
 * The class-keyed separator table is filled once at class load and only read afterwards.
 */
package com.cyderex.ide.core;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentProjectSearchingFilter;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IAttributeProperty;
import com.cyderex.ide.components.core.model.validation.IAttributesProperty;
import com.cyderex.ide.components.core.model.validation.ICompanionProperty;
import com.cyderex.ide.components.core.model.validation.IDatabaseProperty;
import com.cyderex.ide.components.core.model.validation.IDomainClassProperty;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubUnitsContainer;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRuleLike;
import com.cyderex.ide.model.IVRulesContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

public final class VRuleHelper {
	/**
	 * Maps each validation property's public type to the characters that split its id-reference
	 * text; the key must be the exact class returned by getPublicType, since lookup is a plain map
	 * get.
	 */
	private static final Map<Class<? extends IValidationProperty>, String> SEPARATOR_CHARS;
	static {
		SEPARATOR_CHARS = new HashMap<>();
		registerIdRefSeparatorChars(IAttributeProperty.class, " .");
		registerIdRefSeparatorChars(IAttributesProperty.class, "(). ");
		registerIdRefSeparatorChars(ICompanionProperty.class, "(). ");
		registerIdRefSeparatorChars(IDatabaseProperty.class, " ");
		registerIdRefSeparatorChars(IDomainClassProperty.class, " ");
		registerIdRefSeparatorChars(IOrderingProperty.class, " ");
	}

	private static void registerIdRefSeparatorChars(Class<? extends IValidationProperty> valPropClazz, String separatorChars) {
		// A null separator string leaves the type unregistered, so getSeparatorChars later returns
		// "" for it instead of null.
		if (separatorChars == null) {
			return;
		}
		SEPARATOR_CHARS.put(valPropClazz, separatorChars);
	}

	private VRuleHelper() {
	}

	/**
	 * Returns "" when the property is null or its public type has no entry, because
	 * StringUtils.defaultString turns the null lookup into an empty string.
	 */
	public static final String getSeparatorChars(IValidationProperty property) {
		return StringUtils.defaultString((
				property != null ? SEPARATOR_CHARS.get(property.getPublicType()) : null));
	}

	/**
	 * Resolves criteria from the element's nearest IVRulesContainer ancestor; an IVRule is then
	 * found by qualified name and an ISubVRule by its path below "VRules". Any other element type,
	 * or failed criteria, gives null.
	 */
	public static final IValidationContainer getValidationContainer(ISubVRulesContainer element, final IProject project) {
		if (element == null) {
			return null;
		}
		String name = element.getQualifiedName();
		ValidationSearchCriteria validationSearchCriteria = buildValidationSearchCriteria(element, project);
		if (validationSearchCriteria == null) {
			return null;
		}
		if (element instanceof IVRule) {
			return ComponentsCore.getDefault().findValidationRule(name, validationSearchCriteria);
		}
		if (element instanceof ISubVRule) {
			String path = getSubVRulePath(element);
			return ComponentsCore.getDefault().findSubElement(path, validationSearchCriteria);
		}
		return null;
	}

	/**
	 * Splits the path at the first "VRules": for "Unit/Sub/VRules/Rule/Child" the prefix
	 * "Unit/Sub/" has segments [Unit, Sub], giving subComponent("Unit", "Sub"), and the remainder
	 * "Rule/Child" is searched as a sub-element. Without "VRules", the whole string is used both
	 * as prefix and as rule path.
	 */
	public static final IValidationContainer getValidationContainer(String vRulePath, @Nonnull final IProject project, @Nullable final IProject[] refProjects) {
		if (vRulePath == null || vRulePath.equals("")) {
			return null;
		}
		String prePath = vRulePath;
		int index = vRulePath.indexOf("VRules");
		if (index >= 0) {
			prePath = vRulePath.substring(0, index);
			// The extra 1 skips the slash after "VRules", so the remainder starts at the rule
			// name.
			vRulePath = vRulePath.substring(index
					+ "VRules".length() + 1);
		}
		ValidationSearchCriteria.Builder builder = new ValidationSearchCriteria.Builder(
				ComponentProjectSearchingFilter.of(project, refProjects));
		List<String> segments = Lists.newArrayList(Splitter.on('/')
				.omitEmptyStrings().split(prePath));
		if (!segments.isEmpty()) {
			String firstSegment = segments.get(0);
			if ("Class".equals(firstSegment)) {
				builder.domainClass();
			} else if ("Attribute".equals(firstSegment)) {
				builder.attribute();
			} else if (UnitHelper.getTypeByName(firstSegment, refProjects,
					ComponentsProjectType.getSupportedType(project)) != null) {
				if (segments.size() > 1) {
					// Only the first and last segments are used; middle segments of a longer
					// prefix are ignored.
					String subUnitTag = segments.get(segments.size() - 1);
					builder.subComponent(firstSegment, subUnitTag);
				} else {
					builder.component(firstSegment);
				}
			}
		}
		final ValidationSearchCriteria validationSearchCriteria = builder.build();
		// A slash after the first character marks a nested sub-rule path; a bare name such as
		// "Rule" goes to findValidationRule.
		if (vRulePath.indexOf('/') > 0) { // is subvrule
			return ComponentsCore.getDefault().findSubElement(vRulePath, validationSearchCriteria);
		} else { // is vrule
			return ComponentsCore.getDefault().findValidationRule(vRulePath, validationSearchCriteria);
		}
	}

	/**
	 * Assumes the element is an MFElement so its backing DOM element can be walked; null gives "".
	 */
	public static final String getSubVRulePath(IMFElement element) {
		return (element == null) ? "" : getSubVRulePath(
				((MFElement) element).getDOMElement());
	}

	/**
	 * Climbs from the element itself towards the root, prepending each qualified name until a
	 * "VRules" element is reached: VRules > Rule > Check, started at Check, yields "Rule/Check".
	 * Starting at VRules gives "", and with no VRules ancestor every name up to the root is
	 * included.
	 */
	public static final String getSubVRulePath(Element elem) {
		if (elem == null) {
			return "";
		}
		List<String> paths = Lists.newArrayList();
		while (elem != null && !"VRules".equals(elem.getQualifiedName())) {
			paths.add(0, elem.getQualifiedName());
			elem = elem.getParent();
		}
		return Joiner.on('/').join(paths);
	}

	/**
	 * Returns a container only if every model is an ISubVRulesContainer resolving to the very same
	 * instance (compared by reference); an empty collection, any unresolved model or any mismatch
	 * gives null.
	 */
	public static final IValidationContainer getCommonValidationContainer(Collection<IMFElement> models, IProject project) {
		if (models == null || models.isEmpty()) {
			return null;
		}
		IValidationContainer currentValidationContainer = null;
		for (IMFElement model : models) {
			if (!(model instanceof ISubVRulesContainer)) {
				return null;
			}
			IValidationContainer validationContainer = getValidationContainer(
					(ISubVRulesContainer) model, project);
			if (validationContainer == null) {
				return null;
			}
			if (currentValidationContainer == null) {
				currentValidationContainer = validationContainer;
			} else {
				if (validationContainer != currentValidationContainer) {
					return null;
				}
			}
		}
		return currentValidationContainer;
	}

	/**
	 * Climbs only while elements are ISubVRulesContainer, so the search stops at the first
	 * ancestor outside the rule tree and returns null there.
	 */
	public static final IVRule getAncestorOrSelfVRule(IMFElement elem) {
		while (elem instanceof ISubVRulesContainer) {
			if (elem instanceof IVRule) {
				return (IVRule) elem;
			}
			elem = elem.getParentElement();
		}
		return null;
	}

	/**
	 * Builds criteria for the nearest IVRulesContainer ancestor or self, scoped to the project and
	 * the root's referenced projects. A sub-unit is tested first and filtered by its closest
	 * plugin component plus its own name. Any failure, including the unexpected-type exception, is
	 * logged and turned into null.
	 */
	public static final ValidationSearchCriteria buildValidationSearchCriteria(IMFElement element, final IProject project) {
		try {
			while (element != null && !(element instanceof IVRulesContainer)) {
				element = element.getParentElement();
			}
			if (element == null) {
				return null;
			}
			final IMFRootElement rootElement = element.getRootElement();
			// Without a root element the referenced projects stay null and the filter is built
			// from the project alone.
			final IProject[] refProjects = (rootElement == null) ? null : MFPlugin.getDefault().getReferencedProjects(rootElement);
			ValidationSearchCriteria.Builder builder = new ValidationSearchCriteria.Builder(
					ComponentProjectSearchingFilter.of(project, refProjects));
			if (element instanceof ISubUnit) {
				ISubUnit subUnit = (ISubUnit) element;
				IPluginComponent<?> unit = subUnit.getClosestPluginComponent();
				if (unit == null) {
					return null;
				}
				builder.subComponent(unit.getQualifiedName(), subUnit.getQualifiedName());
			} else if (element instanceof IPluginComponent<?>) {
				builder.component(((IPluginComponent<?>) element).getQualifiedName());
			} else if (element instanceof IDomainClass) {
				builder.domainClass();
			} else if (element instanceof IAttribute) {
				builder.attribute();
			} else {
				throw new RuntimeException("Unexpected element " + element);
			}
			return builder.build();
		} catch (Throwable t) {
			Logs.logError(t, t.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
			return null;
		}
	}

	public static Set<IVRuleLike> getVRuleElementDescendantsOrSelf(IWebMLElement htmlDiv) {
		Set<IVRuleLike> res = Sets.newHashSet();
		findVRuleElementDescendantsOrSelf(htmlDiv, res);
		return res;
	}

	/**
	 * Recursive depth-first walk; one element may match several container interfaces, and the set
	 * removes any duplicates this could produce.
	 */
	private static void findVRuleElementDescendantsOrSelf(IWebMLElement element, Set<IVRuleLike> res) {
		if (element instanceof IVRuleLike) {
			res.add((IVRuleLike) element);
		}
		if (element instanceof ISubUnitsContainer) {
			for (ISubUnit child : ((ISubUnitsContainer) element).getSubUnitList()) {
				findVRuleElementDescendantsOrSelf(child, res);
			}
		}
		if (element instanceof IDomainClass) {
			for (IAttribute child : ((IDomainClass) element).getAttributeList()) {
				findVRuleElementDescendantsOrSelf(child, res);
			}
		}
		if (element instanceof IVRulesContainer) {
			for (IVRule child : ((IVRulesContainer) element).getVRuleList()) {
				findVRuleElementDescendantsOrSelf(child, res);
			}
		}
		if (element instanceof ISubVRulesContainer) {
			for (ISubVRule child : ((ISubVRulesContainer) element).getSubVRuleList()) {
				findVRuleElementDescendantsOrSelf(child, res);
			}
		}
	}

	/**
	 * Looks at the direct children of every "VRules" element and keeps only those that resolve to
	 * a top-level IValidationRule, so sub-element containers are dropped.
	 */
	public static final Set<IValidationRule> getReferencedValidationRules(IWebProject webProject, IProject project) {
		Set<IValidationRule> validationRules = Sets.newHashSet();
		for (IMFElement vRules : webProject.getElementsByQualifiedName("VRules")) {
			for (IMFElement vRule : vRules.selectElements("*")) {
				if (vRule instanceof ISubVRulesContainer) {
					IValidationContainer validationRule = VRuleHelper.getValidationContainer(
							(ISubVRulesContainer) vRule, project);
					if (validationRule instanceof IValidationRule) {
						validationRules.add((IValidationRule) validationRule);
					}
				}
			}
		}
		return validationRules;
	}

	/**
	 * Starts with the argument itself, so an IVRuleLike that is also an IVRulesContainer returns
	 * itself.
	 */
	public static IVRulesContainer getClosestVRuleOwner(IVRuleLike vRuleLike) {
		for (IMFElement element = vRuleLike; element != null; element = element
				.getParentElement()) {
			if (element instanceof IVRulesContainer) {
				return (IVRulesContainer) element;
			}
		}
		return null;
	}

}
