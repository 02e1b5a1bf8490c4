/*
 * Supplies extra tree children for the domain model: its data services and user services elements,
 * whichever exist, in that order. It returns null when neither exists. The input element is cast
 * to IDomainModel, so the provider expects a domain model as input.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.TreeNodeWrapper;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IUserServices;

import java.util.List;

public final class DomainModelExtraChildrenProvider implements TreeNodeWrapper.IExtraChildrenProvider {

	@Override
	public List<IMFElement> getExtraChildren(IMFElement graphEditorInputElement, MFGraphEditor graphEditor) {
		IDomainModel domainModel = (IDomainModel) graphEditorInputElement;
		IDataServices dataServices = domainModel.getDataServices();
		IUserServices userServices = domainModel.getUserServices();
		if (dataServices == null && userServices == null) {
			return null;
		}
		List<IMFElement> children = Lists.newArrayList();
		if (dataServices != null) {
			children.add(dataServices);
		}
		if (userServices != null) {		
			children.add(userServices);
		}
		return children;
	}

}
