/*
 * Wraps a ServiceRole element of the model. It reads the element's role reference and finds the
 * role through the id index. Its domain class comes from the parent service class. It also selects
 * its ServiceMethod and DataServiceRestriction children with relative paths.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ServiceRolePostUpdateStrategy;
import com.cyderex.ide.core.operations.ServiceRoleUpdateStrategy;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Represents a role used to disclose a service to some role of its baseClass
 * or to hide it  for some other role.
 * 
 */
public final class ServiceRole
	extends WebMLElement
	implements IServiceRole 
{
	public static final QName QNAME = WebMLElement.getQName("ServiceRole");
	
	private static final Class<IServiceRole> PUBLIC_TYPE = 
		IServiceRole.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY =
		new ServiceRoleUpdateStrategy();
	
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY =
		new ServiceRolePostUpdateStrategy();
	
	public ServiceRole(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}
	
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IServiceRole> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final String getRoleId() {
		// Returns the raw @role attribute value; getRole resolves it.
		return valueOf("@role");
	}

	public final IRole getRole() {
		// The element found for the id is cast to IRole, so the id must name a role element.
		return (IRole) getElementById(getRoleId());
	}

	
	@Override
	public final IDomainClass getDomainClass() {
		// The parent is cast to IServiceClass before the domain class is requested; with no parent
		// the result is null.
		IServiceClass sClass = (IServiceClass)getParentElement();
		if(sClass != null) {
			return sClass.getDomainClass();
		}
		
		return null;
	}

	public final List<IServiceMethod> getServiceMethodList() {
		// The relative path picks ServiceMethod children of this role, with no namespace mapping
		// passed.
		return selectElements("ServiceMethod", null);
	}

	public final IServiceClass getParentServiceClass() {
		// ".." selects the same parent element that getDomainClass casts.
		return (IServiceClass) selectSingleElement("..", null);
	}

	public final IDataServiceRestriction getDataServiceRestriction() {
		return (IDataServiceRestriction) selectSingleElement("DataServiceRestriction", null);
	}
	
}
