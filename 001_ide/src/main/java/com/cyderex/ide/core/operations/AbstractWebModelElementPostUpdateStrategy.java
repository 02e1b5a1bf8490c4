/*
 * Builds the undoable list of changes that bring a web-model element's child bags and reference
 * attributes back in line with the interfaces it implements after an update. The "Parameters"
 * children are reconciled only when the model file is accessible and its project has the web
 * nature; all later steps run regardless. For view components and operations, the bag is removed
 * when the element lacks the interface and an empty one is added when the interface is present but
 * the bag is missing. Reference attributes that WebMLElementHelper judges invalid are then
 * cleared. Subclasses add their own changes through postUpdate, and these are appended after the
 * base changes.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.ICustomURLNameElement;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IGenericDefinitionReference;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILandmarkContributor;
import com.cyderex.ide.model.ILandmarkElement;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.model.IOperationContainer;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterDeclarationHolder;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.ISecureElement;
import com.cyderex.ide.model.IVRulesContainer;
import com.cyderex.ide.model.IViewComponentContainer;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebMLElement;

import org.eclipse.core.resources.IFile;

/**
 * Base class for the post-update strategies of the {@link IWebMLElement} model elements.
 *
 */
abstract class AbstractWebModelElementPostUpdateStrategy<T extends IWebMLElement> extends AbstractWebMLPostUpdateStrategy<T> {

	@Override
	public final RedoUndoOperations postUpdateChanges(T element,
			final IMFRootElement rootElement) {
		// Every Operations call below is given this list, so it collects all base changes in the
		// order the steps run.
		RedoUndoOperations operations = new RedoUndoOperations();
		IFile modelFile = MFPlugin.getDefault().getFile(
				rootElement);
		if (modelFile != null && modelFile.isAccessible()
				&& ProjectNatures.hasNature(modelFile.getProject(),
						"com.cyderex.ide.WebNature")) {
			// This test comes before the IParameterDeclarationHolder test, so a non-top-level page
			// loses its "Parameters" children even if it is also a declaration holder.
			if (element instanceof IPage && !((IPage) element).isTopLevel()) {
				for (IMFElement elementToRemove : element.selectElements("Parameters")) {
					Operations.removeNode(elementToRemove, operations,
							rootElement);
				}
			} else if (!(element instanceof IParameterDeclarationHolder)) {
				for (IMFElement elementToRemove : element.selectElements("Parameters")) {
					Operations.removeNode(elementToRemove, operations,
							rootElement);
				}
			} else {
				IParameterDeclarationHolder container = (IParameterDeclarationHolder) element;
				// A declaration holder with no declarations bag gets a freshly created empty
				// IParameterDeclarations child.
				if (container.getParameterDeclarations() == null) {
					IMFElement parameterDeclarations = getModelFactory()
							.createElement(IParameterDeclarations.class);
					Operations.addNode(parameterDeclarations, element, null,
							false, operations, rootElement);
				}
			}
		}
		// View components follow the same rule as operations below: remove the bag when the
		// interface is absent, add an empty one when the interface is present but the bag is
		// missing.
		if (!(element instanceof IViewComponentContainer)) {
			for (IMFElement elementToRemove : element.selectElements("ViewComponents")) {
				Operations.removeNode(elementToRemove, operations, rootElement);
			}
		} else {
			IViewComponentContainer container = (IViewComponentContainer) element;
			if (container.getPluginComponentBag() == null) {
				IMFElement bag = getModelFactory().createElement(
						IViewComponents.class);
				Operations.addNode(bag, element, null, false, operations,
						rootElement);
			}
		}
		if (!(element instanceof IOperationContainer)) {
			for (IMFElement elementToRemove : element.selectElements("Operations")) {
				Operations.removeNode(elementToRemove, operations, rootElement);
			}
		} else {
			IOperationContainer container = (IOperationContainer) element;
			if (container.getPluginComponentBag() == null) {
				IMFElement bag = getModelFactory().createElement(
						IOperations.class);
				Operations.addNode(bag, element, null, false, operations,
						rootElement);
			}
		}
		// Events are reconciled by the shared helper, between operations and validation rules.
		PostUpdateStrategyOperationHelper.removeUselessEventsBag(element, rootElement, operations);
		if (!(element instanceof IVRulesContainer)) {
			for (IMFElement elementToRemove : element.selectElements("VRules")) {
				Operations.removeNode(elementToRemove, operations,
						rootElement);
			}
		} else {
			IVRulesContainer container = (IVRulesContainer) element;
			IBag bag = container.getVRules();
			// Validation rules work the other way round from the bags above: a missing bag is left
			// missing, and an existing bag with no children is removed.
			if (bag != null && !bag.hasChildren()) {
				Operations.removeNode((IMFElement) bag, operations, rootElement);
			}
		}

		if (element instanceof ILandmarkElementsReference) {
			PostUpdateStrategyOperationHelper.fixLandmarksReferences((ILandmarkElementsReference) element, rootElement, operations);
		}
		if (element instanceof IDefaultElementReference) {
			// An invalid default reference is cleared to null rather than pointed at another
			// element; home and login below follow the same pattern.
			if (WebMLElementHelper.hasInvalidDefaultElement((IDefaultElementReference) element)) {
				Operations.changeAttributeValue(element, "default", null, operations, rootElement);
			}
		}
		if (element instanceof IHomeViewElementReference) {
			if (WebMLElementHelper.hasInvalidHomeViewElement((IHomeViewElementReference) element)) {
				Operations.changeAttributeValue(element, "home", null, operations, rootElement);
			}
		}
		if (element instanceof ILoginPanelReference) {
			if (WebMLElementHelper.hasInvalidLoginPanel((ILoginPanelReference) element)) {
				Operations.changeAttributeValue(element, "login", null, operations, rootElement);
			}
		}
		if (element instanceof IGenericDefinitionReference) {
			IGenericDefinitionReference<?> referenceHolder = (IGenericDefinitionReference<?>) element;
			PostUpdateStrategyOperationHelper.clearDirtyDefinitionReference(referenceHolder, rootElement, operations);
		}

		if (element instanceof ICustomURLNameElement) {
			if (WebMLElementHelper.isInvalidCustomURLNameElement((ICustomURLNameElement) element)) {
				Operations.changeAttributeValue(element, "customURLName", null, operations, rootElement);
			}
		}

		if (element instanceof ISecureElement) {
			if (WebMLElementHelper.isInvalidSecureElement((ISecureElement) element)) {
				Operations.changeAttributeValue(element, "secure", null, operations, rootElement);
			}
		}

		if (element instanceof IGenericLandmarkContributor) {
			if (WebMLElementHelper.isInvalidGenericLandmarkContributor((IGenericLandmarkContributor) element)) {
				String attrName;
				// ILandmarkElement is tested first, so an element implementing both landmark
				// interfaces gets "landmark" cleared. Any other contributor type throws a
				// RuntimeException, and this method then returns nothing.
				if (element instanceof ILandmarkElement) {
					attrName = "landmark";
				} else if (element instanceof ILandmarkContributor) {
					attrName = "contributeLandmarks";
				} else {
					throw new RuntimeException("Unexpected element " + element);
				}
				Operations.changeAttributeValue(element, attrName, null, operations, rootElement);
			}
		}
		// A null or empty result from the subclass hook is ignored, so hooks with nothing to
		// change may return either.
		RedoUndoOperations localOperations = postUpdate(element, rootElement);
		if (localOperations != null && !localOperations.isEmpty()) {
			operations.addAll(localOperations);
		}
		return operations;
	}
	
	/**
	 * Subclass hook run after all base fixes; it returns its own operations, which the caller
	 * appends to the shared list.
	 */
	abstract RedoUndoOperations postUpdate(T element, final IMFRootElement rootElement);

}
