/*
 * Tidies a navigation flow after a model edit by collecting undoable removals and attribute resets
 * into one new RedoUndoOperations batch, which postUpdate returns. postUpdate first asks
 * isToBeRemove whether the flow's ends still fit; if not, the whole flow is removed. Otherwise it
 * keeps only the component computations whose page component lies on the page chosen by
 * getAvailableTargetPageForComponentComputations. It then resets the preserve-form attribute on
 * flows that do not end a chain. Last, it resets the AJAX window attributes unless
 * doAJAXClearCondition returns false.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.ISourceNavigationFlowElement;
import com.cyderex.ide.model.ITargetNavigationFlowElement;
import com.cyderex.ide.model.ITargetParameterFlowElement;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IWebComponent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public final class NavigationFlowPostUpdateStrategy extends AbstractParameterFlowPostUpdateStrategy<INavigationFlow> {

	/**
	 * Picks the page whose components a computation may point at. When the flow targets an output
	 * port definition and its source sits on a content page, that source page is returned. In all
	 * other cases the top-level panel of the target is returned, which may be null, as callers
	 * check.
	 */
	public static final IGenericPanelLike getAvailableTargetPageForComponentComputations(final INavigationFlow navigationFlow) {
		final ITargetParameterFlowElement targetElement = navigationFlow.getTargetElement();
		final IMFElement sourceElement = navigationFlow.getSourceElement();
		final IGenericPanelLike sourcePageLike = WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(sourceElement);
		
		if( targetElement instanceof IOutputPortDefinition 
				&& sourcePageLike instanceof IPage
				&& ((IPage) sourcePageLike).isContentPage()  
				) {
			return sourcePageLike;
		}
		
		// All other cases
		return WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(targetElement);
	}

	/**
	 * Decides whether the flow ends at a page-like element, which is when component computations
	 * may stay. The type tests use the logical target, while the page lookup inside still uses the
	 * direct target. The order matters: a page component with a usage other than PAGE returns
	 * false before the generic panel-like test is reached.
	 */
	public static final boolean isChainEndingGenericFlow(final INavigationFlow navigationFlow) {
		final IParameterHolder target = navigationFlow.getTargetElementLogically();
		
		if( target instanceof IOutputPortDefinition ) {
			// An output port target counts only when a page can actually be found for it.
			final IGenericPanelLike panel = getAvailableTargetPageForComponentComputations(navigationFlow);
			if( panel != null ) {
				return true;
			}	
		}
		
		if( target instanceof IPageComponent ) {
			if( ((IPageComponent) target).getUsage() == IWebComponent.Usage.PAGE ) {
				return true;
			}
			else {
				return false;
			}	
		}
		
		if( target instanceof IGenericPanelLike ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns every page component on the page chosen for the flow, or an empty set when no page
	 * is found; a null flow fails at once in checkNotNull.
	 */
	public static final Collection<IPageComponent> getAvailablePageComponents(@Nonnull final INavigationFlow navigationFlow) {
		Preconditions.checkNotNull(navigationFlow);
		
		final IGenericPanelLike page = getAvailableTargetPageForComponentComputations(navigationFlow);
		return page == null ? Collections.emptySet() : WebModelHelper.getAllPageComponents(page);
	}
	
	/**
	 * Same lookup for a variable, using the top-level panel that holds the variable itself;
	 * visible only within this package.
	 */
	static final Collection<IPageComponent> getAvailablePageComponents(@Nonnull final IVariable variable) {
		Preconditions.checkNotNull(variable);
		
		final IMFElement element = variable;
		final IGenericPanelLike page = WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(element);
		return page == null ? Collections.emptySet() : WebModelHelper.getAllPageComponents(page);
	}
	
	@Override
	RedoUndoOperations postUpdate(final INavigationFlow navigationFlow, final IMFRootElement root) {
		final RedoUndoOperations operations = new RedoUndoOperations();
		
		// A flow whose ends no longer fit is removed whole, so none of the finer clean-up below
		// runs.
		if( isToBeRemove(navigationFlow) ) {
			Operations.removeNode(navigationFlow, operations, root);
		}
		else {
			final IMFElement targetElement = navigationFlow.getTargetElement();
			
			final boolean isChainEndingGenericFlow = isChainEndingGenericFlow(navigationFlow);
			// availableElements stays null for flows that do not end a chain, which makes the loop
			// below remove every computation.
			final Collection<IPageComponent> availableElements = isChainEndingGenericFlow? getAvailablePageComponents(navigationFlow) : null;
			final List<IComponentComputation> unitComputations = navigationFlow.getComponentComputationList();
			// Example: for a chain-ending flow with computations on components A and B, where only
			// A is on the available page, A's computation is kept and B's removal is recorded.
			for( final IComponentComputation unitComputation: unitComputations ) {
				if( availableElements != null 
						&& availableElements.contains(unitComputation.getPageComponent())  
						) {
					// DO NOTHING
				}
				else {
					Operations.removeNode(unitComputation, operations, root);
				}
			}
			
			final String preserveFormAttrName = NavigationFlowClipboardHandler.PRESERVE_FORM_ATTRIBUTE_TO_COPY.getAttributeName();
			// Preserve-form is kept only on chain-ending flows; on other flows a stored value of
			// true is reset to null, and any other value is left as it is.
			if( !isChainEndingGenericFlow 
					&& Boolean.TRUE.toString().equals(navigationFlow.valueOf('@'+ preserveFormAttrName)) ) {
				Operations.changeAttributeValue(navigationFlow, preserveFormAttrName, null, operations, root);
			}

			// Clear AJAX windows in case the target of the link is a normal page
			if( doAJAXClearCondition(targetElement, root, navigationFlow) ) {
				// Each AJAX window property named by ParameterFlowClipboardHandler is reset to
				// null in the same batch.
				for(final String attributeName: ParameterFlowClipboardHandler.AJAX_WINDOWS_PROPERTIES) {
					Operations.changeAttributeValue(navigationFlow, attributeName, null, operations, root);
				}
			}

		} // else isToBeRemove
		
		return operations;
	}
	
	/**
	 * The flow must go when its source is not a navigation-flow source or its target not a
	 * navigation-flow target; a null end also fails instanceof and counts. Only when both ends fit
	 * does the inherited parameter-flow rule decide.
	 */
	private static boolean isToBeRemove(final INavigationFlow navigationFlow) {
		final IMFElement sourceElement = navigationFlow.getSourceElement();
		if( ! (sourceElement instanceof ISourceNavigationFlowElement) ) {
			return true;
		}
		
		final IMFElement targetElement = navigationFlow.getTargetElement();
		if( ! (targetElement instanceof ITargetNavigationFlowElement) ) {
			return true;
		}
		
		return isToBeRemoveParameterFlow(navigationFlow);
	}

	
	/**
	 * Returns false, keeping the AJAX settings, when the target is a page component, or when it is
	 * a module with a hybrid definition whose content page id matches no element in root. Any
	 * other target returns true, including a hybrid module whose content page resolves.
	 */
	private static boolean doAJAXClearCondition(
			final IMFElement targetElement,
			final IMFRootElement root,
			final IParameterFlow navigationFlow
			) {
		if( targetElement instanceof IPageComponent ) {
			return false;
		}
		if( targetElement instanceof IModule ) {
			final IModuleDefinition<?> moduleDefinition = (IModuleDefinition<?>) ((IModule) targetElement).getDefinition();
			if( moduleDefinition instanceof IHybridModuleDefinition ) {
				// The id comes from the definition's contentPage attribute and is looked up across
				// the whole model through root.
				final String contentPageId = moduleDefinition.valueOf("@contentPage");
				final IMFElement contentPage = root.getElementById(contentPageId);
				if( contentPage == null ) {
					return false;
				}
			}
		}
		
		return true;
	}
}
