/*
 * After a definitions bag is updated, ensures the bag has its top-level module definitions
 * container. postUpdate returns null when the container exists. Otherwise it collects the creation
 * operations from getOrCreateTopLevelGenericModuleDefinitionsContainer, which is public and static
 * and can be given any operation list.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.model.Constants;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public final class DefinitionsBagPostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<IDefinitionsBag> {

	@Override
    RedoUndoOperations postUpdate(IDefinitionsBag element, IMFRootElement r) {
		IModuleView topLevelDefinitions = element.getTopLevelGenericModuleDefinitionsContainer();
		// Create the top-level definitions container if it is not present
		if (topLevelDefinitions != null) {
			return null;
		} else {
			RedoUndoOperations newOps = new RedoUndoOperations();
			getOrCreateTopLevelGenericModuleDefinitionsContainer(element, newOps);
			return newOps;
		}
    }
	
	/**
	 * Example id: for a bag whose parent id is "wm", the expected id is "wm", then
	 * Constants.ID_SEPARATOR_PATH, then the bag's final container id. With a null or blank parent
	 * id, it is the final id alone. An existing container must carry exactly that id, or an
	 * IllegalStateException is thrown.
	 */
	public static @Nonnull IModuleView getOrCreateTopLevelGenericModuleDefinitionsContainer(@Nonnull IDefinitionsBag definitionsBag, @Nonnull RedoUndoOperations newOps) {
		Preconditions.checkNotNull(newOps);
		// Compute the expected id which depends by the container id
		String newTopLevelContainerId = MFElementHelper.getParentId(definitionsBag);
		// A null parent id becomes empty, and surrounding spaces are dropped before the blank
		// test.
		newTopLevelContainerId = StringUtils.defaultString(newTopLevelContainerId).trim();
		if (!StringUtils.isBlank(newTopLevelContainerId)) {
			newTopLevelContainerId += Constants.ID_SEPARATOR_PATH;
		}
		newTopLevelContainerId += definitionsBag.getTopLevelGenericModuleDefinitionsContainerFinalId();
		// Check if the container is already created
		IModuleView existingModuleView = definitionsBag.getTopLevelGenericModuleDefinitionsContainer();
		if (existingModuleView != null) {
			Preconditions.checkState(newTopLevelContainerId.equals(existingModuleView.valueOf("@id")),
									 "Invalid id: expected %s for %s", newTopLevelContainerId, existingModuleView);
			return existingModuleView;
		}
		// Create the new one
		String definitionsBagType = MFElementHelper.readQualifiedName(definitionsBag.getPublicType());
		Preconditions.checkState(!Strings.isNullOrEmpty(definitionsBagType));
		IWebProject webProject = (IWebProject) definitionsBag.getRootElement();
		IWebModel webModel = webProject.getWebModel();
		Preconditions.checkNotNull(webModel);
		MFElement topLevelModuleView = WebMLElementHelper.createElement(IModuleView.class);
		// Throws if another element already uses the computed id, so no duplicate id is created.
		Preconditions.checkState(webProject.getElementById(newTopLevelContainerId) == null, 
								 "Element with id %s alraedy exists", newTopLevelContainerId);
		topLevelModuleView.setAttribute("id", newTopLevelContainerId);		
		// Action definition bags get a different display name from other bags.
		if(definitionsBag instanceof IActionDefinitionsBag) {
			topLevelModuleView.setAttribute("name", "Top-level Action Definitions");
		} else {
			topLevelModuleView.setAttribute("name", "Top-level Module Definitions");
		}
		topLevelModuleView.setAttribute("definitionsBagType", definitionsBagType);
		// The container is added under the web model, not under the bag, and the operations are
		// recorded into newOps.
		Operations.addNode(topLevelModuleView, webModel, null, false, newOps, webProject);
		return (IModuleView) topLevelModuleView;
	}
}
