/*
 * Runs after an association is updated and brings its server-mapping attributes back in line with
 * the data-service project, returning the recorded undoable changes or null when nothing was
 * recorded. With a serverAssociation value, the data-service project named for the root element is
 * looked up; when it is accessible and its domain models disagree with the role server properties,
 * serverAssociation and both roles' serverProperty are cleared. Without a serverAssociation value,
 * both roles' serverProperty are cleared. All edits go into one RedoUndoOperations so they undo
 * together.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.mobile.AssociationRoleNames;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.model.IAssociation;

import org.eclipse.core.resources.IProject;

public final class AssociationPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy<IAssociation> {

	@Override
	protected RedoUndoOperations postUpdateChanges(IAssociation association, IMFRootElement rootElement) {
		String serverAssociationId = association.valueOf("@serverAssociation");
		RedoUndoOperations operations = new RedoUndoOperations();
		if (!Strings.isNullOrEmpty(serverAssociationId)) {
			String prjName = DataServiceProject.getDataServerProjectDepName(rootElement);
			// No project name, or a project that is not accessible, leaves dsdm null, so the check
			// is skipped and the mapping is kept unchanged.
			IProject serverProject = !Strings.isNullOrEmpty(prjName) ? Workspaces.getRoot().getProject(prjName) : null;
			DataServiceDomainModels dsdm = serverProject != null && serverProject.isAccessible() ? DataServiceProject.getDataServiceDomainModels(serverProject) : null;
			if (dsdm != null && !hasValidServerAssociation(association, dsdm)) {
				Operations.changeAttributeValue(association,
						"serverAssociation", 
						null,
						operations, rootElement);
				Operations.changeAttributeValue(
						association.getAssociationRole1(),
						"serverProperty", 
						null,
						operations, rootElement);
				Operations.changeAttributeValue(
						association.getAssociationRole2(),
						"serverProperty", 
						null,
						operations, rootElement);			
			}
		} else {
			Operations.changeAttributeValue(association.getAssociationRole1(),
					"serverProperty", null, operations, rootElement);
			Operations.changeAttributeValue(association.getAssociationRole2(),
					"serverProperty", null, operations, rootElement);
		}
		if (!operations.isEmpty()) {
			return operations;
		}
		return null;
	}

	/**
	 * Each role's serverProperty must equal the server role name when that side is exposed, or ""
	 * when not. Example: role 1 not exposed and serverProperty "" passes; serverProperty "owner"
	 * fails. A missing server element is logged and counted as valid, so nothing is cleared.
	 */
	private static boolean hasValidServerAssociation(IAssociation clientAssociation, DataServiceDomainModels dsdm) {
		AssociationRoleNames associationNamesInfo;
		try {
			associationNamesInfo = dsdm.getNamesForAssociation(clientAssociation);
		} catch (MissingDataServiceElementException e) {
			Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			return true;
		}
		
		String name1 = clientAssociation.getAssociationRole1().valueOf("@serverProperty");
		String expectedRoleName1 = Strings.nullToEmpty(associationNamesInfo.serverProperty1Exposed ? associationNamesInfo.associationRoleName1 : "");
		if (!expectedRoleName1.equals(name1))
			return false;

		String name2 = clientAssociation.getAssociationRole2().valueOf("@serverProperty");
		String expectedRoleName2 = Strings.nullToEmpty(associationNamesInfo.serverProperty2Exposed ? associationNamesInfo.associationRoleName2 : "");
		if (!expectedRoleName2.equals(name2))
			return false;

		return true;
	}
}
