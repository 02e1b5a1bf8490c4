/*
 * Wraps a ServiceClass element of the model. The domain class is found by reading the class
 * attribute as an id and resolving it through getElementById, service roles are its ServiceRole
 * children, and the owning data services element is its parent reached with "..". Update and
 * post-update strategies are static, so every instance returns the same objects.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ServiceClassPostUpdateStrategy;
import com.cyderex.ide.core.operations.ServiceClassUpdateStrategy;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.model.IServiceRole;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * This class is an implementation of the interface {@link IServiceClass}
 */
public final class ServiceClass extends WebMLElement implements IServiceClass {

	/**
	 * QName of this element
	 */
	public static final QName QNAME = getQName("ServiceClass");

	private static final Class<IServiceClass> PUBLIC_TYPE = IServiceClass.class;

	/**
	 * One strategy instance is shared by every ServiceClass.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ServiceClassUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ServiceClassPostUpdateStrategy();

	/**
	 * Constructs a new ServiceClass instance
	 * @param elem
	 * @param modelId
	 */
	public ServiceClass(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IServiceClass> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getDomainClassId() {
		return valueOf("@class");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IDomainClass getDomainClass() {
		// The cast assumes the element registered under the class id is a domain class; another
		// type there throws ClassCastException.
		return (IDomainClass) getElementById(getDomainClassId());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<IServiceRole> getServiceRoleList() {
		return selectElements("ServiceRole", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IDataServices getParentDataServices() {
		// The cast assumes the parent element is a data services element.
		return (IDataServices) selectSingleElement("..", null);
	}
}
