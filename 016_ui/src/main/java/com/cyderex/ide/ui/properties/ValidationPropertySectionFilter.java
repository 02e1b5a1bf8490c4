/*
 * Decides whether the validation section applies to a selected element. The checks run in order,
 * and the first decisive one gives the answer. A null element, a missing root, an inaccessible
 * model file, a project with the mobile nature, or an IVRuleLike whose closest rule owner is a
 * domain class or attribute all give false. Otherwise the section applies if the element's plugin
 * property holder has validation-links properties, or its validation container has them, or the
 * element is an IVRule.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRuleLike;
import com.cyderex.ide.model.IVRulesContainer;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class ValidationPropertySectionFilter extends
		WebMLBulkPropertySectionFilter {

	@Override
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if (model == null) {
			return false;
		}

		IMFRootElement rootElement = model.getRootElement();
		if (rootElement == null) {
			return false;
		}

		// The file must exist and be accessible, because its project drives both the nature check
		// and the components project type lookup below.
		IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
		if (modelFile == null || !modelFile.isAccessible()) {
			return false;
		}

		IProject project = modelFile.getProject();
		// Unsupported validation for mobile
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return false;
		}

		// Rules owned by a domain class or attribute are rejected here, even when the later checks
		// would accept them.
		if (model instanceof IVRuleLike) {
			IVRulesContainer vRulesContainer = ((IVRuleLike) model)
					.getClosestVRuleOwner();
			if (vRulesContainer instanceof IDomainClass
					|| vRulesContainer instanceof IAttribute) {
				return false;
			}
		}

		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(project);
		// A project with no supported components type throws NullPointerException here instead of
		// returning false.
		Preconditions.checkNotNull(componentsProjectType);
		IPluginPropertyHolder unitPropertyHolder = UnitHelper
				.getPluginPropertyHolder(model, componentsProjectType);
		if (unitPropertyHolder != null) {
			List<IPluginProperty> vLinkProps = unitPropertyHolder
					.getProperties(IComponentProperty.Type.VALIDATION_LINKS);
			// A null list and an empty list are treated alike; neither makes the section apply.
			if (vLinkProps != null && !vLinkProps.isEmpty()) {
				return true;
			}
		}

		if (model instanceof ISubVRulesContainer) {
			IValidationContainer propHolder = VRuleHelper
					.getValidationContainer((ISubVRulesContainer) model, project);
			if (propHolder != null) {
				List<IValidationLinksProperty> vLinkProps = propHolder
						.getPropertyList(IValidationLinksProperty.class);
				if (vLinkProps != null && !vLinkProps.isEmpty()) {
					return true;
				}
			}
		}

		// Fallback once both property lookups have found nothing.
		return model instanceof IVRule;
	}
}
