/*
 * Binds an association to an association on a data service, and is driven by the superclass
 * through the refresh, command, clear and validate hooks. Refresh resolves the server domain
 * classes of both ends and shows the server association's name in the text control, disabling it
 * when either end cannot be resolved. The command builders gather attribute changes on the
 * association and on both roles into one SetAttributesBulkCommand, so the id and the two role
 * server properties change together. Validation checks that the stored role names match the names
 * the data service reports for the stored id.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand.ChangeInfo;
import com.cyderex.ide.core.mobile.AssociationRoleNames;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerDomainClassInfo;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerElementInfo;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.core.operations.AssociationClipboardHandler;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.mobile.MobileUI.TreeNode;

import java.util.Collection;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Text;

abstract class AbstractServerAssociationPropertyItem extends AbstractServerElementPropertyItem {

	public AbstractServerAssociationPropertyItem(int externalEditorsCount, boolean editable) {
		// The attribute name and label come from the clipboard handler's server-association-id
		// property, "serverProperty" is passed as the second attribute name, and editable is
		// passed twice.
		super(AssociationClipboardHandler.SERVER_ASSOCIATION_ID_PROPERTY.getAttributeName(), "serverProperty", AssociationClipboardHandler.SERVER_ASSOCIATION_ID_PROPERTY.getLabel(), externalEditorsCount, editable, IAssociation.class, false, editable);
	}

	protected final IServerDomainClassInfo getServerSourceDomainClassInfo(DataServiceDomainModels dsdm,
			IAssociation association) {
		return doGetServerClassInfo(dsdm, association.getSourceDomainClass());
	}

	protected final IServerDomainClassInfo getServerTargetDomainClassInfo(DataServiceDomainModels dsdm,
			IAssociation association) {
		return doGetServerClassInfo(dsdm, association.getTargetDomainClass());
	}

	private static IServerDomainClassInfo doGetServerClassInfo(DataServiceDomainModels dsdm,
			IDomainClass clientDomainClass) {
		String serverDomainClassId = clientDomainClass.valueOf("@serverClass");
		if ("MUser".equals(clientDomainClass.valueOf("@id"))) {
			return dsdm.getUserServiceDomainClassInfo();
		} else {
			return dsdm.getDataServiceDomainClassInfo(serverDomainClassId);
		}
	}

	@Override
	protected void doRefresh(IMFElement model, DataServiceDomainModels dsdm) {
		final IAssociation association = (IAssociation) model;
		final IServerElementInfo serverDomainSourceClassInfo = getServerSourceDomainClassInfo(dsdm, association);
		final IServerElementInfo serverDomainTargetClassInfo = getServerTargetDomainClassInfo(dsdm, association);

		// The id can only be shown if both ends resolve, so a missing end clears and disables the
		// field.
		if (serverDomainSourceClassInfo == null || serverDomainTargetClassInfo == null) {
			// disable
			((Text) ctrl).setText("");
			setEnabled(false);
		} else {
			// Prefixing '@' to the attribute name forms the same kind of expression as
			// "@serverClass" and "@id" above.
			final String serverAssociationId = model.valueOf(Character.valueOf('@') + getAttributeIdName());
			if (Strings.isNullOrEmpty(serverAssociationId)) {
				((Text) ctrl).setText("");
			} else {
				// A MissingDataServiceElementException from the name lookup falls back to showing
				// the raw id.
				try {
					String name = dsdm.getName(((MFElement) association).getDOMElement(), serverAssociationId);
					// An empty resolved name falls back to the id, so a name of "" with id "A1"
					// shows "A1".
					name = Strings2.defaultIfEmpty(name, serverAssociationId);
					((Text) ctrl).setText(name);
				} catch (MissingDataServiceElementException e) {
					((Text) ctrl).setText(serverAssociationId);
				}
			}
			// The field stays enabled even when no id is set, so a link can still be chosen.
			setEnabled(true);
		}
	}

	/**
	 * Adds a change only where a stored value differs from the value derived from the selected
	 * node, and returns null when nothing differs.
	 */
	protected static final Command doGetCommand(IAssociation association, TreeNode selectedNode, EditPartViewer editPartViewer, DataServiceDomainModels dsdm, String attributeIdName, String attributeNameName) {
		final String currentRef = association.valueOf(Character.valueOf('@') + attributeIdName);
		final ImmutableList.Builder<ChangeInfo> builder = ImmutableList.builder();
		// A null current reference never equals the node id, so a change that sets the id is
		// added.
		if (!selectedNode.id.equals(currentRef)) {
			builder.add(new ChangeInfo(association, attributeIdName, selectedNode.id));
		}
		final AssociationRoleNames associationNamesInfo;
		try {
			associationNamesInfo = dsdm.getPreviewNamesForAssociation(selectedNode.id, association);
		} catch (MissingDataServiceElementException e) {
			// Throwables.propagate always throws, so the following return is never reached.
			Throwables.propagate(e);
			return null;
		}

		final IAssociationRole1 associationRole1 = association.getAssociationRole1();
		final String name1 = associationRole1.valueOf("@serverProperty");
		// A role that the data service does not expose expects "", and nullToEmpty turns a missing
		// exposed name into "". Example: if role 1 is not exposed and its stored value is
		// "orders", a change to "" is added.
		final String expectedRoleName1 = Strings.
				nullToEmpty(associationNamesInfo.serverProperty1Exposed ? associationNamesInfo.associationRoleName1 : "");
		if (!expectedRoleName1.equals(name1)) {
			builder.add(new ChangeInfo(associationRole1, "serverProperty", expectedRoleName1));
		}

		final IAssociationRole2 associationRole2 = association.getAssociationRole2();
		final String name2 = associationRole2.valueOf("@serverProperty");
		final String expectedRoleName2 = Strings.
				nullToEmpty(associationNamesInfo.serverProperty2Exposed ? associationNamesInfo.associationRoleName2 : "");
		if (!expectedRoleName2.equals(name2)) {
			builder.add(new ChangeInfo(associationRole2, "serverProperty", expectedRoleName2));
		}

		final Collection<ChangeInfo> changeInfo = builder.build();
		// An empty change list yields null, so no command is created for a selection that changes
		// nothing.
		if (changeInfo == null || changeInfo.isEmpty()) {
			return null;
		} else {
			return new SetAttributesBulkCommand(association, changeInfo, editPartViewer);
		}
	}

	@Override
	protected Command getClearCommand(IMFElement model, EditPartViewer editPartViewer) {
		final ImmutableList.Builder<ChangeInfo> builder = ImmutableList.builder();
		// The id and name attributes are cleared every time, while each role's server property is
		// cleared only when it is non-empty.
		builder.add(new ChangeInfo(model, getAttributeIdName(), null));
		builder.add(new ChangeInfo(model, getAttributeNameName(), null));
		IAssociation association = (IAssociation) model;
		final IAssociationRole1 associationRole1 = association.getAssociationRole1();
		if (!Strings.isNullOrEmpty(associationRole1.valueOf("@serverProperty"))) {
			builder.add(new ChangeInfo(associationRole1, "serverProperty", null));
		}

		final IAssociationRole2 associationRole2 = association.getAssociationRole2();
		if (!Strings.isNullOrEmpty(associationRole2.valueOf("@serverProperty"))) {
			builder.add(new ChangeInfo(associationRole2, "serverProperty", null));
		}

		return new SetAttributesBulkCommand(model, builder.build(), editPartViewer);
	}

	@Override
	protected boolean computeClearLinkEnabled(IMFElement model) {
		// The clear link is also enabled when only a role still carries a server property, so
		// leftover role names can be removed.
		if (super.computeClearLinkEnabled(model)) {
			return true;
		}

		IAssociation association = (IAssociation) model;
		final IAssociationRole1 associationRole1 = association.getAssociationRole1();
		if (!Strings.isNullOrEmpty(associationRole1.valueOf("@serverProperty"))) {
			return true;
		}

		final IAssociationRole2 associationRole2 = association.getAssociationRole2();
		if (!Strings.isNullOrEmpty(associationRole2.valueOf("@serverProperty"))) {
			return true;
		}

		return false;
	}

	@Override
	protected String validate(DataServiceDomainModels dsdm, IMFElement model) {
		final IAssociation association = (IAssociation) model;

		final String serverAssociationId = model.valueOf(Character.valueOf('@') + getAttributeIdName());

		final String serverAssociationRole1Name = association.getAssociationRole1()
				.valueOf(Character.valueOf('@') + getAttributeNameName());
		final String serverAssociationRole2Name = association.getAssociationRole2()
				.valueOf(Character.valueOf('@') + getAttributeNameName());

		// Without an id, the state is valid only when both role names are empty, because role
		// names without an association are orphaned.
		if (Strings.isNullOrEmpty(serverAssociationId)) {
			if (Strings.isNullOrEmpty(serverAssociationRole1Name) && Strings.isNullOrEmpty(serverAssociationRole2Name)) {
				return null;
			} else {
				return "Invalid association role name " + getLabelText();
			}
		}
		AssociationRoleNames associationNamesInfo = null;
		try {
			// Uses the names for the association's stored id, whereas doGetCommand asks for
			// preview names for the newly selected id.
			associationNamesInfo = dsdm.getNamesForAssociation((IAssociation) model);
		} catch (MissingDataServiceElementException e) {
			return "Invalid " + getLabelText();
		}

		String expectedRoleName1 = Strings.nullToEmpty(associationNamesInfo.serverProperty1Exposed ? associationNamesInfo.associationRoleName1 : "");
		String expectedRoleName2 = Strings.nullToEmpty(associationNamesInfo.serverProperty2Exposed ? associationNamesInfo.associationRoleName2 : "");

		// Both roles must match exactly. For example, if role 2 is not exposed, its expected name
		// is "", and a stored value of null does not equal "", so the message is returned.
		if (expectedRoleName1.equals(serverAssociationRole1Name) && expectedRoleName2.equals(serverAssociationRole2Name)) {
			return null;
		} else {
			return "Invalid " + getLabelText();
		}
	}

}
