/*
 * Decides whether the element that owns an id attribute may be shared, by the project's nature, as
 * the sharing hook of the inherited web id filter. The natures are tested in a fixed order and the
 * first one the project has picks the rule. A project with the wrprojectnature nature accepts any
 * element that either the web model rule or the module rule accepts. The enterprise and data model
 * rules accept every element. A project with none of the listed natures makes the check throw a
 * RuntimeException.
 */
package com.cyderex.ide.model.transform.webml2ifml;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.ide.model.transform.InputRegistry;
import com.cyderex.ide.model.transform.WebIdAttributeFilter;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.PreTransformer;
import com.cyderex.model.Constants;

import javax.annotation.Nonnull;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.QName;
import org.eclipse.core.resources.IProject;

/**
 * Checks if a WebML/IFML component can be shared or not.
 */
final class WebML2IFMLIdAttributeFilter extends WebIdAttributeFilter {

	WebML2IFMLIdAttributeFilter(boolean external, InputRegistry inputRegistry) {
		super(external, inputRegistry);
	}

	@Override
	protected boolean mayBeShared(@Nonnull Attribute attribute,
			@Nonnull IProject project) {
		// The rules test only the qualified tag and attributes of the element that carries the
		// attribute, not the attribute itself.
		Element element = attribute.getParent();

		// The order of these nature tests matters: a project with several natures is judged by the
		// first one matched, so reordering them changes the result.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) {
			if (mayBeSharedByWebModelNature(element)) {
				return true;
			}
			else if (mayBeSharedByModuleNature(element)) {
				return true;
			}
			else {
				return false;
			}
		}
		else if (ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature"))
			return mayBeSharedByEnterpriseNature(element);
		else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataModelNature"))
			return mayBeSharedByDataModelNature(element);
		else if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature"))
			return mayBeSharedByWebModelNature(element);
		else if (ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature"))
			return mayBeSharedByModuleNature(element);
		else
			throw new RuntimeException("Unsupported project nature for project " + project.getName());
	}

	private static boolean mayBeSharedByEnterpriseNature(Element element) {
		return true;
	}

	private static boolean mayBeSharedByDataModelNature(Element element) {
		return true;
	}

	/**
	 * Accepts site views, landing events and their parameters, and the parameter collector under
	 * the qualified name that PreTransformer gives it.
	 */
	private static boolean mayBeSharedByWebModelNature(Element element) {
		String tag = element.getQualifiedName();
		if ("SiteView".equals(tag)) {
			return true;
		}
		else if (PreTransformer.getNewComponentQualifiedName("ParameterCollectorUnit").equals(tag) //
				|| "LandingEvent".equals(tag) //
				|| "LandingEventParameter".equals(tag)) {
			return true;
		}
		else {
			return false;
		}
	}

	private static boolean mayBeSharedByModuleNature(Element element) {
		String tag = element.getQualifiedName();
		if ("ActionDefinition".equals(tag)) {
			return true;
		}
		else if ("InputPortDefinition".equals(tag) //
				|| "OutputPortDefinition".equals(tag) //
				|| "SuccessPortDefinition".equals(tag) //
				|| "ErrorPortDefinition".equals(tag) //
				|| "PortDefinitionParameter".equals(tag)) {
			return true;
		}
		else if ("HybridModuleDefinition".equals(tag)) {
			// A hybrid module definition is shared only if it has no non-empty contentPage and its
			// singleLayout attribute in the layout namespace is exactly "true". For example,
			// contentPage="" with singleLayout="true" gives true, and a missing singleLayout gives
			// false.
			if (!Strings.isNullOrEmpty(element.attributeValue("contentPage"))) {
				return false;
			}

			if (!"true".equals(element.attributeValue(QName.get("singleLayout", Constants.LAYOUT_NS)))) {
				return false;
			}

			return true;
		}
		else {
			return false;
		}
	}

}
