/*
 * Wraps a ServiceDataProvider element, returning shared static update and post-update strategies
 * and its public interface type. Its property list is not read from its own children here but
 * built by WebModelHelper.getDeployingPropertyList from this element.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.ServiceDataProviderPostUpdateStrategy;
import com.cyderex.ide.core.operations.ServiceDataProviderUpdateStrategy;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IServiceDataProvider;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * This class is a concrete implementation of the interface
 * {@link IServiceDataProvider}
 */
public final class ServiceDataProvider extends WebMLElement implements
		IServiceDataProvider {

	/**
	 * QName of this element
	 */
	public static final QName QNAME = getQName("ServiceDataProvider");

	private static final Class<IServiceDataProvider> PUBLIC_TYPE = IServiceDataProvider.class;

	/**
	 * Both strategies are static, so one instance serves every ServiceDataProvider.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ServiceDataProviderUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ServiceDataProviderPostUpdateStrategy();

	/**
	 * Constructs a new ServiceDataProvider instance
	 * 
	 * @param elem
	 * @param modelId
	 */
	public ServiceDataProvider(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IServiceDataProvider> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final List<IProperty> getPropertyList() {
		// The helper's result is returned as is, under an unchecked conversion to List<IProperty>.
		return WebModelHelper.getDeployingPropertyList(this);
	}

}
