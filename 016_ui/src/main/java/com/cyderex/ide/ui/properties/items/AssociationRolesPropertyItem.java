/*
 * Multi-selection item whose candidates are all roles that DomainModelHelper reports as available
 * for chaining from a domain class found by an id expression.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;

import java.util.ArrayList;
import java.util.List;

public class AssociationRolesPropertyItem extends
		AbstractAssociationRolesPropertyItem {

	private String dClassId;

	/**
	 * Delegates with multiple selection on. The delegate already sets dClassId, so this assignment
	 * stores the same value again.
	 */
	public AssociationRolesPropertyItem(String attrName, String label,
			String dClassId, int externalEditorsCount) {
		this(attrName, label, dClassId, true, false, externalEditorsCount);
		this.dClassId = dClassId;
	}

	public AssociationRolesPropertyItem(String attrName, String label,
			String dClassId, boolean multiple, boolean writeOnlyParameters,
			int externalEditorsCount) {
		super(attrName, label, false, multiple, externalEditorsCount,
				IAssociationRole.class);
		this.dClassId = dClassId;
	}

	/**
	 * Final, so subclasses cannot turn sorting back on.
	 */
	protected final boolean enableSorting() {
		return false;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		IDomainClass dClass = getDomainClass(elem);
		List<IAssociationRole> roles = new ArrayList<IAssociationRole>(
				DomainModelHelper.getAvailableRolesForChain(dClass));
		return roles;
	}

	protected IDomainClass getDomainClass(IMFElement elem) {
		return (IDomainClass) elem.selectSingleElement("id(" + dClassId + ")");
	}
}
