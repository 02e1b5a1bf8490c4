/*
 * Binds a domain-model association to a server association from the data service domain models.
 * The selection tree lists the server associations available between the server classes behind the
 * association's source and target classes, and there is no tree when either class is missing.
 * Validation accepts an empty reference; otherwise the server association must join the same two
 * classes, in either direction, with matching maximum cardinalities. Applying a choice sets the id
 * and name attributes and, if the user agrees, also copies the server cardinalities onto both
 * roles in one compound command.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerAssociationInfo;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerDomainClassInfo;
import com.cyderex.ide.core.mobile.MaxCardinality;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.ui.mobile.MobileUI;
import com.cyderex.ide.ui.mobile.MobileUI.TreeNode;

import org.dom4j.Element;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

public final class ServerAssociationPropertyItem extends
        AbstractServerAssociationPropertyItem {

    public ServerAssociationPropertyItem(int numCol, boolean singleSelection) {
        super(numCol, singleSelection);
    }

    @Override
    protected TreeNode computeRootTreeNode(DataServiceDomainModels dsdm,
            IMFElement input) {
        // The input must be an association; the cast fails for any other element.
        IAssociation association = (IAssociation) input;
        IServerDomainClassInfo sourceServerDomainClassInfo = getServerSourceDomainClassInfo(
                dsdm, association);
        // Null is returned as soon as either server class is missing.
        if (sourceServerDomainClassInfo == null) {
            return null;
        }
        IServerDomainClassInfo targetServerDomainClassInfo = getServerTargetDomainClassInfo(
                dsdm, association);
        if (targetServerDomainClassInfo == null) {
            return null;
        }
        TreeNode root = MobileUI.getDefault()
                .getAvailableDataServicesAssociations(dsdm,
                        sourceServerDomainClassInfo,
                        targetServerDomainClassInfo);
        // A null tree from getAvailableDataServicesAssociations fails here with
        // NullPointerException.
        Preconditions.checkNotNull(root);
        return root;
    }

    @Override
    protected String validate(DataServiceDomainModels dsdm, IMFElement input) {
        // The base-class checks run first, and their error takes priority.
        String error = super.validate(dsdm, input);
        if (error != null) {
            return error;
        }
        IAssociation association = (IAssociation) input;
        String serverAssociationId = association.valueOf("@" + getAttributeIdName());
        // An unset reference counts as valid.
        if (Strings.isNullOrEmpty(serverAssociationId)) {
            return null;
        }
        IServerAssociationInfo serverAssociationInfo = dsdm
                .getServerAssociationInfo(serverAssociationId);
        // Invalid server association
        if (serverAssociationInfo == null) {
            return new StringBuilder().append("Invalid ")
                    .append(getLabelText()).toString();
        }
        IServerDomainClassInfo sourceServerDomainClassInfo = getServerSourceDomainClassInfo(
                dsdm, association);
        // A missing server class gives a null id, which equals no class id, so any direction that
        // depends on it fails.
        String domainSourceClassId = sourceServerDomainClassInfo != null ? sourceServerDomainClassInfo
                .getId() : null;
        IServerDomainClassInfo targetServerDomainClassInfo = getServerTargetDomainClassInfo(
                dsdm, association);
        String domainTargetClassId = targetServerDomainClassInfo != null ? targetServerDomainClassInfo
                .getId() : null;
        // Same direction: the server source is the local source and the server target is the local
        // target, and each maximum cardinality must equal its local counterpart.
        if (serverAssociationInfo.getSourceClassId().equals(domainSourceClassId)
                && serverAssociationInfo.getTargetClassId().equals(
                        domainTargetClassId)) {
            Element associationElement = ((MFElement) input).getDOMElement();
            MaxCardinality sourceMaxCard = MaxCardinality
                    .getMaxSourceCardinality(associationElement);
            MaxCardinality targetMaxCard = MaxCardinality
                    .getMaxTargetCardinality(associationElement);
            if (serverAssociationInfo.getSourceMaxCard() == sourceMaxCard
                    && serverAssociationInfo.getTargetMaxCard() == targetMaxCard) {
                return null;
            }
        }
        // Reversed direction: the server source is the local target, so cardinalities are compared
        // crosswise (server source against local target, server target against local source). When
        // both classes are the same, both blocks are tried.
        if (serverAssociationInfo.getSourceClassId().equals(
                domainTargetClassId)
                && serverAssociationInfo.getTargetClassId().equals(
                        domainSourceClassId)) {
            Element associationElement = ((MFElement) input).getDOMElement();
            MaxCardinality sourceMaxCard = MaxCardinality
                    .getMaxSourceCardinality(associationElement);
            MaxCardinality targetMaxCard = MaxCardinality
                    .getMaxTargetCardinality(associationElement);
            if (serverAssociationInfo.getSourceMaxCard() == targetMaxCard
                    && serverAssociationInfo.getTargetMaxCard() == sourceMaxCard) {
                return null;
            }
        }

        // Neither direction matched with equal cardinalities.
        return new StringBuilder().append("Invalid ").append(getLabelText())
                .toString();
    }

    @Override
    protected final Command computeCommand(IMFElement target,
            TreeNode selectedNode, EditPartViewer editPartViewer,
            DataServiceDomainModels dsdm) {
        IAssociation association = (IAssociation) target;
        // The selected tree node's id is looked up as a server association id.
        IServerAssociationInfo serverAssociationInfo = dsdm
                .getServerAssociationInfo(selectedNode.id);

        Element associationElement = ((MFElement) target).getDOMElement();
        MaxCardinality sourceMaxCard = MaxCardinality
                .getMaxSourceCardinality(associationElement);
        MaxCardinality targetMaxCard = MaxCardinality
                .getMaxTargetCardinality(associationElement);
        // Direction is decided only by the source domain class's serverClass attribute. If it
        // equals the server source class, the cardinalities map straight across; otherwise they
        // are swapped.
        String serverDomainSourceClassId = association.getSourceDomainClass()
                .valueOf("@serverClass");
        MaxCardinality serverSourceMaxCard;
        MaxCardinality serverTargetMaxCard;
        if (serverAssociationInfo.getSourceClassId().equals(
                serverDomainSourceClassId)) {
            serverSourceMaxCard = serverAssociationInfo.getSourceMaxCard();
            serverTargetMaxCard = serverAssociationInfo.getTargetMaxCard();
        } else {
            serverTargetMaxCard = serverAssociationInfo.getSourceMaxCard();
            serverSourceMaxCard = serverAssociationInfo.getTargetMaxCard();
        }
        boolean sameSourceMaxCard = serverSourceMaxCard == sourceMaxCard;
        boolean sameTargetMaxCard = serverTargetMaxCard == targetMaxCard;
        boolean updateMaxCard = false;
        // Cardinalities don't match
        if (!sameSourceMaxCard || !sameTargetMaxCard) {
            // The message lists the local source:target maximums, then the server ones, all
            // lowercased, and asks whether to fix them.
            MessageDialog dialog = new MessageDialog(
                    Workbenches.getActiveShell(),
                    "Question",
                    null,
                    new StringBuilder()
                            .append("The association cardinalities don't match: ")
                            .append(sourceMaxCard.attributeValue.toLowerCase())
                            .append(":")
                            .append(targetMaxCard.attributeValue.toLowerCase())
                            .append(" instead of ")
                            .append(serverSourceMaxCard.attributeValue.toLowerCase())
                            .append(":")
                            .append(serverTargetMaxCard.attributeValue.toLowerCase())
                            .append("\n").append("Fix them ?").toString(),
                    MessageDialog.QUESTION_WITH_CANCEL,
                    new String[] { IDialogConstants.YES_LABEL,
                            IDialogConstants.NO_LABEL,
                            IDialogConstants.CANCEL_LABEL }, 0);
            int result = dialog.open();
            // Button 0 is Yes and 1 is No; Cancel or closing the dialog gives another code, which
            // aborts with no command.
            if (result == 0) { //yes
                updateMaxCard = true;
            } else if (result == 1) { //no
                updateMaxCard = false;
            } else {
                return null;
            }
        }

        // The id and name attributes are set through the base helper whatever the answer was.
        Command changeAttributeCmd = doGetCommand(association, selectedNode,
                editPartViewer, dsdm, getAttributeIdName(),
                getAttributeNameName());
        // After No, or when the cardinalities already match, only the attribute change is
        // returned.
        if (!updateMaxCard) {
            return changeAttributeCmd;
        }

        // The compound puts the attribute change first and the role updates after it, so all of
        // them undo together.
        CompoundCommand compound = new CompoundCommand();
        if (changeAttributeCmd != null) {
            compound.add(changeAttributeCmd);
        }
        // Role 1 gets the server source cardinality and role 2 the server target one, after the
        // direction swap above.
        if (!sameSourceMaxCard) {
            // Update Role1 cardinality
            compound.add(new SetAttributeCommand(
                    association.getAssociationRole1(), "maxCard",
                    serverSourceMaxCard.attributeValue, association.getModelId(),
                    editPartViewer));
        }
        if (!sameTargetMaxCard) {
            // Update Role2 cardinality
            compound.add(new SetAttributeCommand(
                    association.getAssociationRole2(), "maxCard",
                    serverTargetMaxCard.attributeValue, association.getModelId(),
                    editPartViewer));
        }
        // Reaching this point means at least one cardinality differed, so the compound holds at
        // least one role update.
        Preconditions.checkState(!compound.isEmpty());
        return compound;
    }

}
