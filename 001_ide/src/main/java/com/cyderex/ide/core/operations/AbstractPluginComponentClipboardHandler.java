/*
 * Decides whether a plugin component node from the clipboard can be pasted onto a target.
 * getElementToPaste first resolves the target to a ViewComponents or Operations container, then
 * looks up the component type from the node's element name. It rejects the paste when the type is
 * unknown, unsuited to that container kind, or not enabled for the top-level target view; only
 * then does the inherited paste run. The contributor set also gains a default contributor.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractPluginComponentClipboardHandler extends
		SubUnitClipboardHandler {

	public static final String GR_SHOW_ALL_PARTS = "gr:showAllParts";

	public static final IClipboardAttributeDescriptor SHOW_ALL_PARTS = new ClipboardBooleanAttributeDescriptor(
			GR_SHOW_ALL_PARTS, "Show All Parts",
			ModelDocAttributeType.APPEARANCE, APPEARANCE_PROPERTY_TYPE);

	public AbstractPluginComponentClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> delegates,
			Class<? extends IMFElement> publicType) {
		super(delegates, publicType);
	}

	@Override
	final public Pair<IMFElement, IMFElement> getElementToPaste(Element node,
			ClipboardContext clipboardContext, String unitUri, IMFElement target,
			String targetId, IProgressMonitor monitor) {
		// content and operation record which container kind the target resolves to. The else-if
		// chain lets at most one of them become true.
		boolean content = false;
		boolean operation = false;
		if (target instanceof IViewComponents) {
			content = true;
		} else if (target instanceof IOperations) {
			operation = true;
		} else {
			// When the target is neither container, a ViewComponents element selected from it is
			// tried first, then Operations. The target is replaced with whichever is found.
			IMFElement elem = target.selectSingleElement("ViewComponents");
			if (elem != null) {
				content = true;
				target = elem;
			} else {
				elem = target.selectSingleElement("Operations");
				if (elem != null) {
					operation = true;
					target = elem;
				}
			}
		}
		if (!content && !operation) {
			return null;
		}
		ComponentsProjectType projectType = ComponentsProjectType
				.getSupportedType(clipboardContext.getProject());
		// The type is looked up by the node's local element name across the referenced projects,
		// within the unit model for the project's supported components type.
		IComponentType componentType = (IComponentType) UnitsPlugin.getUnitModel(projectType)
				.getTopPluginType(node.getQName().getName(),
				clipboardContext.getReferencedProjects());

		if (componentType == null) {
			return null;
		}

		// INVALID COMPONENT TYPE FOR PASTE
		if (componentType != null
				&& ((content && !componentType.isContent())
						|| (operation && !componentType.isOperation()))) {
			// Reached when, for instance, a non-content type is pasted into ViewComponents or a
			// non-operation type into Operations.
			return null;
		}

		// COMPONENT TYPE IS NOT ENABLED FOR CURRENT VIEW
		if (componentType != null
				&& (clipboardContext instanceof WRClipboardContext)) {
			// The view check applies only when the context is a WRClipboardContext with a
			// top-level target view that has a root element. Otherwise the paste goes ahead.
			IMFElement view = ((WRClipboardContext) clipboardContext)
					.getTopLevelTargetView();
			if (view != null) {
				IMFRootElement root = view.getRootElement();
				if (root != null) {
					String viewType = view.getQName().getQualifiedName();
					String projectNatureId = null;
					// If resolving the project nature throws, the error is logged and
					// projectNatureId stays null for the enabled check.
					try {
						projectNatureId = CydeRexNatures.getGenericWRNature(MFPlugin
								.getDefault().getFile(
										clipboardContext.getRootElement()).getProject());
					} catch (Exception e) {
						Logs.logError(e, WRCorePlugin.getDefault().getBundle());
					}
					if (!componentType.isEnabledForViewType(viewType,
							projectNatureId)) {
						return null;
					}
				}
			}
		}

		return super.getElementToPaste(node, clipboardContext, unitUri, target, targetId,
				monitor);
	}

	public Set<IMFClipboardHandlerContributor> getClipboardHandlerContributors() {
		Set<IMFClipboardHandlerContributor> contributors = super
				.getClipboardHandlerContributors();
		// Builds a fresh set from the inherited contributors, if any, plus the default
		// contributor. The set returned by super is not modified here.
		Set<IMFClipboardHandlerContributor> res = new HashSet<IMFClipboardHandlerContributor>();
		if (contributors != null && !contributors.isEmpty())
			res.addAll(contributors);
		res.add(DefaultClipboardHandlerContributor.INSTANCE);
		return res;
	}
}
