/*
 * Shows and edits the server association linked to an association whose source or target class is
 * "MUser", using the user-services tree from MobileUI as the selection root. doRefresh turns the
 * stored dot-separated server ids into readable names and decides whether the field is enabled.
 * computeCommand passes the selected tree node to the inherited doGetCommand along with this
 * item's attribute names.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceDomainModels.ServerElementInfoProvider.IServerElementInfo;
import com.cyderex.ide.core.mobile.MaxCardinality;
import com.cyderex.ide.core.mobile.MissingDataServiceElementException;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.ui.mobile.MobileUI;
import com.cyderex.ide.ui.mobile.MobileUI.TreeNode;

import java.util.List;

import org.dom4j.Element;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Text;

public final class UserServerAssociationPropertyItem extends AbstractServerAssociationPropertyItem {

	public UserServerAssociationPropertyItem(int externalEditorsCount, boolean editable) {
		super(externalEditorsCount, editable);
	}

	@Override
	protected TreeNode computeRootTreeNode(DataServiceDomainModels dsdm, IMFElement model) {
		TreeNode root = MobileUI.getDefault().getAvailableUserServicesAssociations(dsdm);
		// A missing tree is rejected at once with a NullPointerException, not passed on to the
		// selection UI.
		Preconditions.checkNotNull(root);
		return root;
	}

	@Override
	protected void doRefresh(IMFElement model, DataServiceDomainModels dsdm) {
		IAssociation association = (IAssociation) model;
		Element modelElement = ((MFElement) model).getDOMElement();

		IServerElementInfo serverDomainSourceClassInfo = getServerSourceDomainClassInfo(dsdm, association);
		IServerElementInfo serverDomainTargetClassInfo = getServerTargetDomainClassInfo(dsdm, association);

		// Both the source and target classes must resolve to server class infos; otherwise the
		// field is cleared and disabled.
		if (serverDomainSourceClassInfo != null && serverDomainTargetClassInfo != null) {
			String serverAssociationIds = model.valueOf('@' + getAttributeIdName());
			if (!Strings.isNullOrEmpty(serverAssociationIds)) {
				List<String> names = Lists.newArrayList();
				// Each dot-separated id is resolved separately; for example "a1.a2" shows as
				// "Orders.a2" when a2's name is empty or its element is missing.
				for (String serverAssociationId : Splitter.on('.').split(serverAssociationIds)) {
					String name;
					try {
						name = Strings2.defaultIfEmpty(dsdm.getName(modelElement, serverAssociationId), serverAssociationId);
					} catch (MissingDataServiceElementException e) {
						name = serverAssociationId;
					}
					names.add(name);
				}
				((Text) ctrl).setText(Joiner.on('.').join(names));
			} else {
				((Text) ctrl).setText("");
			}
			boolean enabled = false;
			// Editing is allowed only when the MUser end is the source with a maximum target
			// cardinality of ONE, or the target with a maximum source cardinality of ONE; the
			// source is checked first, and associations with no MUser end stay disabled.
			if ("MUser".equals(model.valueOf("@sourceClass"))) {
				enabled = MaxCardinality.ONE == MaxCardinality.getMaxTargetCardinality(modelElement);
			} else if ("MUser".equals(model.valueOf("@targetClass"))) {
				enabled = MaxCardinality.ONE == MaxCardinality.getMaxSourceCardinality(modelElement);
			}
			setEnabled(enabled);
		} else {
			((Text) ctrl).setText("");
			setEnabled(false);
		}
	}

	@Override
	Command computeCommand(IMFElement model, TreeNode selectedNode, EditPartViewer editPartViewer, DataServiceDomainModels dsdm) {
		IAssociation association = (IAssociation) model;
		return doGetCommand(association, selectedNode, editPartViewer, dsdm, getAttributeIdName(), getAttributeNameName());
	}
}
