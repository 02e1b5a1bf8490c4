/*
 * Wraps a DataServices XML element as a model object and exposes its ServiceClass children as
 * typed IServiceClass objects. It also hands out the update and post-update strategy objects that
 * apply to such an element.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.DataServicesPostUpdateStrategy;
import com.cyderex.ide.core.operations.DataServicesUpdateStrategy;
import com.cyderex.ide.model.IDataServices;
import com.cyderex.ide.model.IServiceClass;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class DataServices extends WebMLElement implements IDataServices {

	public static final QName QNAME = getQName("DataServices"); //$NON-NLS-1$

	private static final Class<IDataServices> PUBLIC_TYPE = IDataServices.class;

	/**
	 * Created once for the class, so every DataServices instance returns this same strategy
	 * object, and any state it held would be shared across elements.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new DataServicesUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new DataServicesPostUpdateStrategy();

	public DataServices(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IDataServices> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final List<IServiceClass> getServiceClassList() {
		// Selects the child elements named ServiceClass; the null second argument binds no XPath
		// variables, unlike the keyed lookups in DomainClass that pass a variable set.
		return this.<IServiceClass> selectElements("ServiceClass", null); //$NON-NLS-1$
	}

}
