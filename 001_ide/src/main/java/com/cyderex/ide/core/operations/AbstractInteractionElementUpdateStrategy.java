/*
 * Propagates model-change notifications from an MFUpdater to the web model elements that depend on
 * a changed element. It covers three events: an element about to be deleted, an attribute about to
 * be set, and an element just added. Before a delete, it queues the element's owned child lists
 * and dependent parameter flows for deletion. On all three events it queues the element's
 * referencing holders, its real container and related bags for a post-update pass. The three
 * public entry points are final, and each calls its subclass hook last, after all the generic
 * scheduling is done.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPageContainer;
import com.cyderex.ide.model.IActionContainer;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IAlternativeContainer;
import com.cyderex.ide.model.IAreaContainer;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IEventsContainer;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IGenericModularizationElement;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILoginDefinition;
import com.cyderex.ide.model.ILoginPanel;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.model.IMasterContainerContainer;
import com.cyderex.ide.model.IModuleContainer;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IPageContainer;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IPluginComponentContainer;
import com.cyderex.ide.model.IPortContainer;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IProtectedElement;
import com.cyderex.ide.model.IRolesReference;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.model.IScreenSetContainer;
import com.cyderex.ide.model.ISortableEvent;
import com.cyderex.ide.model.ISortableEventsReference;
import com.cyderex.ide.model.ISourceParameterFlowElement;
import com.cyderex.ide.model.ISubUnitsContainer;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import com.cyderex.ide.model.IToolbarContainer;
import com.cyderex.ide.model.IVRulesContainer;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.model.IWebComponent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;

abstract class AbstractInteractionElementUpdateStrategy<T extends IWebMLElement>
	extends AbstractWebMLUpdateStrategy<T> {

	/**
	 * Each interface test is independent, so an element that implements several of them gets every
	 * matching holder scheduled. Holders from the default-element, home-view, login and
	 * login-panel branches are null-checked. A null elem fails every instanceof test and the null
	 * check further down, so nothing is scheduled for it.
	 */
	private static void prepareToPostUpdateExternalReferences(
			IWebMLElement elem, MFUpdater updater, Class<?> sourceClass,
			MFUpdaterDebugInfo debugInfo) {
		if (elem instanceof IDefaultElement) {
			IDefaultElementReference referenceHolder = ((IDefaultElement) elem)
					.getParentDefaultElementReference();
			if (referenceHolder != null) {
				updater.prepareToPostUpdate(referenceHolder, sourceClass,
						debugInfo);
			}
		}
		if (elem instanceof IHomeViewElement) {
			IHomeViewElementReference referenceHolder = ((IHomeViewElement) elem)
					.getParentHomeViewElementReference();
			if (referenceHolder != null) {
				updater.prepareToPostUpdate(referenceHolder, sourceClass,
						debugInfo);
			}
		}
		if (elem instanceof ILoginDefinition) {
			IWebModel referenceHolder = ((ILoginDefinition) elem)
					.getWebProject().getWebModel();
			if (referenceHolder != null) {
				updater.prepareToPostUpdate(referenceHolder, sourceClass,
						debugInfo);
			}
		}
		if (elem instanceof ILoginPanel) {
			ILoginPanelReference referenceHolder = ((ILoginPanel) elem)
					.getParentLoginPanelReference();
			if (referenceHolder != null) {
				updater.prepareToPostUpdate(referenceHolder, sourceClass,
						debugInfo);
			}
		}
		if (elem instanceof IGenericLandmarkContributor) {
			updater.prepareToPostUpdate(
					((IGenericLandmarkContributor) elem)
							.getParentLandmarkElementsReference(), sourceClass,
					debugInfo);
		}
		if (elem instanceof ISortableEvent) {
			updater.prepareToPostUpdate(
					((ISortableEvent) elem).getParentSortableEventsReference(),
					sourceClass, debugInfo);
		}
		// A sortable-events reference is itself the holder, so the element schedules itself.
		if (elem instanceof ISortableEventsReference) {
			updater.prepareToPostUpdate(elem, sourceClass, debugInfo);
		}
		if (elem instanceof IPortDefinition) {
			IGenericModuleDefinition<?> genericModuleDefinition = ((IPortDefinition) elem)
					.getParentGenericModuleDefinition();
			// The owning module definition is scheduled only when it is an action definition;
			// other definition kinds are left alone.
			if (genericModuleDefinition instanceof IActionDefinition) {
				updater.prepareToPostUpdate(genericModuleDefinition,
						sourceClass, debugInfo);
			}
		}
		if (elem instanceof IPageComponent) {
			IPageComponent pageComponent = (IPageComponent) elem;
			// Only components with PAGE usage are matched, against variables on the top-level
			// panel. For example, a component whose id is c1 schedules each variable whose page
			// component id is c1.
			if (pageComponent.getUsage() == IWebComponent.Usage.PAGE) {
				String pageComponentid = pageComponent.valueOf("@id");
				IGenericPanelLike page = WebModelHelper
						.getTopLevelGenericPanelLike(pageComponent);
				if (page instanceof IVariableHolder) {
					for (IVariable var : ((IVariableHolder) page).getVariableList()) {
						if (pageComponentid.equals(var.getPageComponentId())) {
							updater.prepareToPostUpdate(var, sourceClass, debugInfo);
						}
					}
				}
			}
		}
		// An element that is both a roles reference and a protected element is scheduled itself.
		if (elem instanceof IRolesReference && elem instanceof IProtectedElement) {
			updater.prepareToPostUpdate(elem, sourceClass,
					debugInfo);
		}
		if (null != elem) {
			// also prepare to post update the generic parent element (getParent() could return a bag...)
			IMFElement parent = elem.getParentElement();
			// Exactly one bag level is skipped. In element → bag → container, the container is
			// scheduled; in element → container, the container is scheduled directly.
			if (parent instanceof IBag) {
				parent = parent.getParentElement();
			}
			if (parent != null) {
				updater.prepareToPostUpdate(parent, sourceClass, debugInfo);
			}
		}
		// Autoupdate di tutti i moduli di contenuto, action e hybrid top-level correlati se viene modificato un modulo
		if (elem instanceof IGenericModularizationElement) {
			IMFElement parent = elem.getParentElement();
			// The cast of the updater root to IWebProject means this branch requires an updater
			// rooted at a web project. It fires only when the module sits directly in the
			// top-level module definitions view.
			if (parent instanceof IModuleView &&
					((IModuleView)parent).isTopLevelGenericModuleDefinitionsContainer()) {
				IWebProject webProject = (IWebProject) updater.getRootElement();
				updater.prepareToPostUpdate(webProject.getModuleDefinitionsBag(), sourceClass, debugInfo);
				updater.prepareToPostUpdate(webProject.getActionDefinitionsBag(), sourceClass, debugInfo);
			}
		}
	}

	/**
	 * The order is: cascade deletes to owned children and parameter flows, then schedule external
	 * references, then refresh the logical source of a deleted flow, then run the subclass hook.
	 */
	@Override
	public final void aboutToDelete(T elem, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
		if (elem instanceof ISourceParameterFlowElement) {
			updater.prepareToDelete(
					((ISourceParameterFlowElement) elem)
							.getOutgoingParameterFlowList(), getClass(),
					debugInfo);
		}
		if (elem instanceof ITargetParameterFlowElement) {
			// For each incoming flow, a boundary event source that is not an action event and that
			// BoundaryElementEvaluator judges useless is deleted whole, and that deletion takes
			// the flow with it. Any other source keeps living and only the flow is deleted.
			for (IParameterFlow incomingParameterFlow : ((ITargetParameterFlowElement) elem)
					.getIncomingParameterFlowList()) {
				ISourceParameterFlowElement src = incomingParameterFlow.getSourceElement();
				if (src instanceof IBoundaryEvent &&
					!(src instanceof IActionEvent) &&
					BoundaryElementEvaluator.isUseless((IBoundaryElement) src, false)) {
					updater.prepareToDelete(src, getClass(),
							debugInfo);
				} else {
					updater.prepareToDelete(incomingParameterFlow, getClass(),
							debugInfo);
				}
			}
		}
		// The container checks below are not exclusive. An element implementing several container
		// interfaces has each of the matching lists queued for deletion.
		if (elem instanceof IAreaContainer) {
			updater.prepareToDelete(((IAreaContainer) elem).getAreaList(),
					getClass(), debugInfo);
		}
		if (elem instanceof IPageContainer) {
			updater.prepareToDelete(((IPageContainer) elem).getPageList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IScreenSetContainer) {
			updater.prepareToDelete(((IScreenSetContainer) elem).getScreenSetList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IScreenContainer) {
			updater.prepareToDelete(((IScreenContainer) elem).getScreenList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IToolbarContainer) {
			updater.prepareToDelete(((IToolbarContainer) elem).getToolbarList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IMasterContainerContainer) {
			updater.prepareToDelete(((IMasterContainerContainer) elem).getMasterContainerList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IAbstractPageContainer) {
			updater.prepareToDelete(((IAbstractPageContainer) elem).getAbstractPageList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IAlternativeContainer) {
			updater.prepareToDelete(((IAlternativeContainer) elem).getAlternativeList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IActionContainer) {
			updater.prepareToDelete(((IActionContainer) elem).getActionList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IModuleContainer) {
			updater.prepareToDelete(((IModuleContainer) elem).getModuleList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IPortContainer) {
			updater.prepareToDelete(((IPortContainer) elem).getPortList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IEventsContainer) {
			updater.prepareToDelete(((IEventsContainer) elem).getEventList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IGenericModuleDefinition) {
			updater.prepareToDelete(((IGenericModuleDefinition) elem).getPortDefinitionList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IParameterFlow) {
			updater.prepareToDelete(((IParameterFlow) elem).getParameterBindingList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IVariableHolder) {
			updater.prepareToDelete(((IVariableHolder) elem).getVariableList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IPortDefinition) {
			updater.prepareToDelete(((IPortDefinition) elem).getPortDefinitionParameterList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IGenericPanelLike) {
			// Layout events are found through the XPath key layoutEventsByPanelId, with the
			// panel's own id quoted into the expression. The events are matched by id, not by
			// position in the tree.
			updater.prepareToDelete(elem.selectElements("key('layoutEventsByPanelId', '" + elem.valueOf("@id") + "')"), getClass(),
					debugInfo);
		}
		if (elem instanceof IPluginComponentContainer) {
			updater.prepareToDelete(((IPluginComponentContainer) elem).getPluginComponentList(), getClass(),
					debugInfo);
		}
		if (elem instanceof ISubUnitsContainer) {
			updater.prepareToDelete(((ISubUnitsContainer) elem).getSubUnitList(), getClass(),
					debugInfo);
		}
		if (elem instanceof IVRulesContainer) {
			updater.prepareToDelete(((IVRulesContainer) elem).getVRuleList(), getClass(),
					debugInfo);
		}
		if (elem instanceof ISubVRulesContainer) {
			updater.prepareToDelete(((ISubVRulesContainer) elem).getSubVRuleList(), getClass(),
					debugInfo);
		}

		// Runs after the cascades, so holders are queued even when their referenced child is
		// already queued for deletion.
		prepareToPostUpdateExternalReferences(elem, updater, getClass(), debugInfo);

		if (elem instanceof IParameterFlow) {
			// The flow's logical source is scheduled so it is refreshed once the flow is gone.
			IParameterHolder source = ((IParameterFlow) elem).getSourceElementLogically();
			updater.prepareToPostUpdate(source, getClass(), debugInfo);
		}
		doAboutToDelete(elem, updater, debugInfo);
	}
	/**
	 * Subclass hook, called after all generic delete scheduling is done.
	 */
	abstract void doAboutToDelete(T elem, MFUpdater updater, MFUpdaterDebugInfo debugInfo);

	@Override
	public final void aboutToSetAttribute(T elem, String name, String value,
			MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
		// Unlike an add, the element itself is not scheduled here; only its holders and container
		// are.
		prepareToPostUpdateExternalReferences(elem, updater, getClass(), debugInfo);
		doAboutToSetAttribute(elem, name, value, updater, debugInfo);
	}

	abstract void doAboutToSetAttribute(T elem, String name, String value,
			MFUpdater updater, MFUpdaterDebugInfo debugInfo);

	@Override
	public final void addedWebMLElement(T elem, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo) {
		// A newly added element is scheduled itself first, then its holders and container, then
		// the subclass hook runs.
		updater.prepareToPostUpdate(elem, getClass(), debugInfo);
		prepareToPostUpdateExternalReferences(elem, updater, getClass(), debugInfo);
		doAdded(elem, updater, debugInfo);
	}
	abstract void doAdded(T elem, MFUpdater updater,
			MFUpdaterDebugInfo debugInfo);
}
