/*
 * Normalizes a page after a model change, passing the same operations object to each step. It
 * drops boundary events that are no longer needed and clears attributes the page cannot keep under
 * its current parent. It clears roles on unprotected pages and strips grids, link sequences,
 * variables and similar children from pages nested in another page-like container. For models
 * outside a web-nature project it then fixes the event order, repairs layout parts and trims the
 * URL fragment to tokens that are still backed by a variable or parameter.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.VariableHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IVariable;

import java.util.List;

import org.eclipse.core.resources.IFile;

public final class PagePostUpdateStrategy extends AbstractGenericPagePostUpdateStrategy<IPage> {

	@Override
	void doPostUpdate(IPage page, IMFRootElement rootElement,
			RedoUndoOperations operations) {
		// The nature check is false when the root has no file or the file is not accessible, so
		// those models also take the non-web branch at the end.
		IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
		boolean hasWebNature = modelFile != null && modelFile.isAccessible()
				&& ProjectNatures.hasNature(modelFile.getProject(),
						"com.cyderex.ide.WebNature");
		PostUpdateStrategyOperationHelper.removeUselessBoundaryEvents(page, rootElement, operations);
		IMFElement parent = page.getParentElement();
		// Under a page, master container, abstract page or content module definition, the page
		// loses its landmark, security, localization, master-container, descriptor and URL naming
		// attributes. Each one is set to null through Operations, which records the change in
		// operations.
		if (parent instanceof IPage || parent instanceof IMasterContainer
				|| parent instanceof IAbstractPage
				|| parent instanceof IContentModuleDefinition) {
			Operations.changeAttributeValue(page, "landmark", null, operations,
					rootElement);
			Operations.changeAttributeValue(page, "contributeLandmarks", null, operations,
					rootElement);
			Operations.changeAttributeValue(page, "secure", null, operations,
					rootElement);
		    Operations.changeAttributeValue(page, "localized", null, operations,
                    rootElement);
			Operations.changeAttributeValue(page, "customDescriptor", null, operations,
                    rootElement);
			Operations.changeAttributeValue(page, "ignoreMasterContainer",
					null, operations, rootElement);
			Operations.changeAttributeValue(page, "customDescriptor", null, operations,
                    rootElement);
			Operations.changeAttributeValue(page, "customURLName", null, operations,
					rootElement);
			Operations.changeAttributeValue(page, "urlName", null, operations,
					rootElement);
		} else if (parent instanceof IAlternative) {
			// A page under an alternative has the same attributes cleared as in the branch above.
			Operations.changeAttributeValue(page, "landmark", null, operations,
					rootElement);
			Operations.changeAttributeValue(page, "contributeLandmarks", null, operations,
					rootElement);
			Operations.changeAttributeValue(page, "secure", null, operations,
					rootElement);
			Operations.changeAttributeValue(page, "localized", null, operations,
                    rootElement);
			Operations.changeAttributeValue(page, "ignoreMasterContainer",
					null, operations, rootElement);
			Operations.changeAttributeValue(page, "customDescriptor", null, operations,
                    rootElement);
			Operations.changeAttributeValue(page, "customURLName", null, operations,
					rootElement);
			Operations.changeAttributeValue(page, "urlName", null, operations,
					rootElement);
		} else if(parent instanceof IHybridModuleDefinition) {
			// Under a hybrid module definition only the descriptor and URL naming attributes are
			// cleared; landmark, security and localization settings are kept.
			Operations.changeAttributeValue(page, "customDescriptor", null, operations,
                    rootElement);
			Operations.changeAttributeValue(page, "customURLName", null, operations,
					rootElement);
			Operations.changeAttributeValue(page, "urlName", null, operations,
					rootElement);
		}
		// Roles are kept only on protected pages, whatever the parent.
		if (!page.isProtected()) {
			Operations.changeAttributeValue(page, "roles", null, operations,
					rootElement);
		}
		// This test adds IAlternative to the parent types of the first branch, so a page under an
		// alternative also loses these children.
		if (parent instanceof IPage || parent instanceof IMasterContainer
				|| parent instanceof IAbstractPage
				|| parent instanceof IAlternative || parent instanceof IContentModuleDefinition) {
			Operations.removeNodes(page.getGridList(), operations, rootElement);
			Operations.removeNodes(page.getLinkSequenceList(), operations,
					rootElement);
			Operations.removeNodes(page.getCustomLinkPropagations(), operations,
					rootElement);
			Operations.removeNodes(page.getCustomLocationList(), operations,
					rootElement);
			Operations.removeNodes(page.getVariableList(), operations,
					rootElement);
			Operations.removeNodes(
					page.getConditionExpressionList(), operations, rootElement);

			// When the nested page is home, the home attribute is cleared on the element returned
			// by getParentHomeViewElementReference, not on the page itself.
			if (page.isHome()) {
				Operations.changeAttributeValue(page.getParentHomeViewElementReference(), "home",
						null, operations, rootElement);
			}
		}
		// Models without the web nature get these extra fixes, and fixEventOrder is given the
		// WEB_OLD project type.
		if (!hasWebNature) {
			PostUpdateStrategyOperationHelper.fixEventOrder(page, ComponentsProjectType.WEB_OLD,
					rootElement, operations);
			try {
				/*
				 * Error isolation: a failure while fixing the layout parts
				 * is logged and does not abort the post update.
				 */
				LayoutPartsFixer.fixByPanel(page, rootElement, operations);
			} catch (Throwable t) {
				Logs.logError(t, WRCorePlugin.getDefault().getBundle());
			}
			fixURLFragment(page, rootElement, operations);
		}
	}

	/**
	 * Keeps only the URL fragment tokens the page can bind. For a top-level page these are the ids
	 * of variables with no page component id, plus the parameter names from VariableHelper. A
	 * nested page has no tokens, so any fragment it has is cleared. Tokens are split on spaces and
	 * rejoined with single spaces, keeping their order and any duplicates. For example, fragment
	 * "id1 x p" with available ids id1 and p sets changed and writes "id1 p". If every token is
	 * available, nothing is written.
	 */
	private static void fixURLFragment(IPage page, IMFRootElement rootElement, RedoUndoOperations operations) {
		String oldValue = page.valueOf("@urlFragment");
		if (Strings.isNullOrEmpty(oldValue)) {
			return;
		}
		List<String> availableTokens;
		if (page.isTopLevel()) {
			availableTokens = Lists.newArrayList();
			for (IVariable variable : page.getVariableList()) {
				if (Strings.isNullOrEmpty(variable.getPageComponentId())) {
					availableTokens.add(variable.valueOf("@id"));
				}
			}
			for (VariableHelper.ParameterInfo paramInfo : VariableHelper.getParameterInfoList(page, rootElement)) {
				availableTokens.add(paramInfo.name);
			}
		} else {
			availableTokens = null;
		}
		List<String> list = null;
		boolean changed = false;
		// A missing or empty token set drops every token, so list stays null and the empty string
		// is written.
		if (availableTokens == null || availableTokens.isEmpty()) {
			changed = true;
		} else {
			for (String token: Splitter.on(' ').omitEmptyStrings().split(oldValue)) {
				if (availableTokens.contains(token)) {
					if (list == null) {
						list = Lists.newArrayList();
					}
					list.add(token);
				} else {
					changed = true;
				}
			}
		}
		if (!changed) {
			return;
		}
		String newValue = list != null ? Joiner.on(' ').join(list) : "";
		boolean updated = Operations.changeAttributeValue(page, "urlFragment", newValue, operations,
				rootElement);
		// A false result from changeAttributeValue becomes an IllegalStateException here.
		Preconditions.checkState(updated);
	}

}
