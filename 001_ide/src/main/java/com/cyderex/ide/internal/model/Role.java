/*
 * Models a Role element, giving its public type and update strategy and returning its properties.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.RoleUpdateStrategy;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IRole;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Role extends WebMLElement implements
		IRole {
    public final static QName QNAME;

    static {
	QNAME = getQName("Role");
    }

    private static final Class<IRole> PUBLIC_TYPE = IRole.class;

    private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new RoleUpdateStrategy();

    public Role(Element elem, String modelId) {
	super(elem, modelId);
    }

    public final IMFUpdateStrategy<?> getUpdateStrategy() {
	return UPDATE_STRATEGY;
    }

    @Override
    public final Class<IRole> getPublicType() {
	return PUBLIC_TYPE;
    }

    @Override
    public final List<IProperty> getPropertyList() {
		// The property list is not selected from the role's children here but built by
		// WebModelHelper.getDeployingPropertyList, which receives this role.
		return WebModelHelper.getDeployingPropertyList(this);
	}
}
