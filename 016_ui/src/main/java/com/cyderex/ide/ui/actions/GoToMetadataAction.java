/*
 * Navigates from a domain-model element to its database metadata element in the WebProjectEditor,
 * by overriding the hooks of GoToMFElementAction. isAvailable limits the action to non-volatile
 * classes, attributes, associations and association roles. notifyAbleToRun then checks the
 * element's mapping and refresh state, showing a warning at the first check that fails.
 * computeTargetXPath resolves the metadata element through DomainModelHelper. getTargetProjectFile
 * points at the owner project's Model.wr.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchPart;

public class GoToMetadataAction extends GoToMFElementAction {
	public GoToMetadataAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Only the four domain kinds are accepted, and only when they are not volatile. Every other
	 * element returns false.
	 */
	@Override
	protected boolean isAvailable(IMFElement model) {
		if (model instanceof IDomainClass || model instanceof IAttribute
				|| model instanceof IAssociation || model instanceof IAssociationRole) {
			if (!DomainModelHelper.isVolatile(model)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks run in a fixed order: the superclass check, then the mapping database, then a
	 * non-empty table, then a non-empty column for attributes only. Each failure shows a warning
	 * and returns false. The column is read for every kind but compared only for attributes.
	 */
	@Override
	protected boolean notifyAbleToRun(IMFElement model) {
		if (!super.notifyAbleToRun(model)) {
			return false;
		}
		IDatabase db = DomainModelHelper.getMappingDatabase(model);
		String table = DomainModelHelper.getCurrentTable(model);
		String column = DomainModelHelper.getCurrentColumn(model, "db:column");
		if (db == null) {
			MessageDialog.openWarning(Workbenches.getActiveShell(), "Not mapped element", "The " + model.getQName().getName()
					+ " is not mapped.");
			return false;
		} else if (table.equals("")) {
			MessageDialog.openWarning(Workbenches.getActiveShell(), "Not mapped element", "The " + model.getQName().getName()
					+ " is not mapped.");
			return false;
		} else if (model instanceof IAttribute && column.equals("")) {
			MessageDialog.openWarning(Workbenches.getActiveShell(), "Not mapped element", "The " + model.getQName().getName()
					+ " is not mapped.");
			return false;
		}

		// For attributes and association roles, the refresh state of the parent element is used in
		// place of the element's own.
		IDatabase refreshedDb = DomainModelHelper.getRefreshedMappingDatabase(model);
		if (model instanceof IAttribute || model instanceof IAssociationRole)
			refreshedDb = DomainModelHelper.getRefreshedMappingDatabase(model.getParentElement());

		// A mapped element whose database has no refreshed copy is still refused, with a prompt to
		// refresh.
		if (refreshedDb == null) {
			MessageDialog.openWarning(Workbenches.getActiveShell(), "Database not refreshed", "The database is not refreshed."
					+ " Please refresh it.");
			return false;
		}
		return true;
	}

	@Override
	protected void notifyTargetElementNotFound(IMFElement model, String xpath) {
		super.notifyTargetElementNotFound(model, xpath);
		// The message names a missing "Column" for attributes and a missing "Table" for every
		// other kind.
		String element = model instanceof IAttribute ? "Column" : "Table";
		MessageDialog.openInformation(Workbenches.getActiveShell(), "Missing Metadata", element + " not found");
	}

	/**
	 * The target editor is identified by the fully qualified class name of WebProjectEditor.
	 */
	protected final String getEditorId() {
		return WebProjectEditor.class.getName();
	}

	/**
	 * Gives the XPath of the element's metadata element, or null when the model or its metadata is
	 * absent.
	 */
	protected String computeTargetXPath(IMFElement model) {
		if (model == null) {
			return null;
		}
		IMFElement metaElem = getMetadataElement(model);
		return metaElem != null ? metaElem.getXPath() : null;
	}

	/**
	 * Attributes map to column metadata. Association roles map to the table metadata of their
	 * parent. Classes and associations map to their own table metadata.
	 */
	private static IMFElement getMetadataElement(IMFElement elem) {
		if (elem instanceof IAttribute) {
			return DomainModelHelper.getColumnMetaData((IAttribute) elem);
		} else if (elem instanceof IAssociationRole) {
			return DomainModelHelper.getTableMetaData(elem.getParentElement());
		}
		return DomainModelHelper.getTableMetaData(elem);
	}

	/**
	 * Targets the Model.wr file in the project that owns the element. When no owner project is
	 * found, the superclass's choice is used.
	 */
	protected IFile getTargetProjectFile(IMFElement targetElement) {
		IProject prj = EnterpriseCore.retrieveOwnerProject(targetElement);
		if (prj != null) {
			return prj.getFile("Model.wr");
		}
		return super.getTargetProjectFile(targetElement);
	}
}
