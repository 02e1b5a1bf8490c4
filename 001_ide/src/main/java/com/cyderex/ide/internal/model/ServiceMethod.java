/*
 * Wraps a ServiceMethod element that sits under a service role. Its attributes give the custom
 * behaviour flag, the action definition id, resolved through getElementById, and the method type,
 * mapped by DataServiceMethodType.get. Domain class, service class and role are not stored on the
 * method; each is asked of the parent service role. The restriction is an optional
 * DataServiceRestriction child.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.DataServiceMethodType;
import com.cyderex.ide.core.IDataServiceMethodType;
import com.cyderex.ide.core.operations.ServiceMethodPostUpdateStrategy;
import com.cyderex.ide.core.operations.ServiceMethodUpdateStrategy;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IRole;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.model.IServiceRole;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * This class is a concrete implementation of the interface
 * {@link IServiceMethod}
 */
public final class ServiceMethod extends WebMLElement implements IServiceMethod {

	/**
	 * QName of this element
	 */
	public static final QName QNAME = getQName("ServiceMethod");

	private static final Class<IServiceMethod> PUBLIC_TYPE = IServiceMethod.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ServiceMethodUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ServiceMethodPostUpdateStrategy();

	/**
	 * Constructs a new ServiceMethod instance
	 * 
	 * @param elem
	 * @param modelId
	 */
	public ServiceMethod(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IServiceMethod> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean hasCustomBehaviour() {
		// Only the exact text "true" counts; a missing attribute or "TRUE" gives false.
		return "true".equals(valueOf("@customBehaviour"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getDefinitionIdRef() {
		return valueOf("@definition");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IActionDefinition getDefinition() {
		// The cast assumes the referenced id belongs to an action definition.
		return (IActionDefinition) getElementById(getDefinitionIdRef());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IDomainClass getDomainClass() {
		// The parent is cast to IServiceRole, so a parent of another type throws
		// ClassCastException; a method with no parent returns null.
		IServiceRole sRole = (IServiceRole) getParentElement();
		if (sRole == null) {
			return null;
		}
		return sRole.getDomainClass();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IServiceClass getServiceClass() {
		// Same parent lookup as getDomainClass, asking the role for its owning service class
		// instead.
		IServiceRole sRole = (IServiceRole) getParentElement();
		if (sRole == null) {
			return null;
		}
		return sRole.getParentServiceClass();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IRole getRole() {
		// Same parent lookup, returning the role that the service role refers to.
		IServiceRole sRole = (IServiceRole) getParentElement();
		if (sRole == null) {
			return null;
		}
		return sRole.getRole();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IDataServiceMethodType getMethod() {
		// The raw method attribute is mapped to a method type by DataServiceMethodType.get.
		return DataServiceMethodType.get(valueOf("@method"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IServiceRole getParentServiceRole() {
		// Reaches the parent through the XPath "..", whereas the getters above use
		// getParentElement.
		return (IServiceRole) selectSingleElement("..", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IDataServiceRestriction getDataServiceRestriction() {
		// Selects the first DataServiceRestriction child and casts it.
		return (IDataServiceRestriction) selectSingleElement(
				"DataServiceRestriction", null);
	}

}
