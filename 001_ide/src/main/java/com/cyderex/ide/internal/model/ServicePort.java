/*
 * Wraps a ServicePort element, extending the floating events container and, unlike the other model
 * classes here, not declared final. It reads a local secure flag, lists its Action children, and
 * exposes its Operations child as the plugin component bag. The plugin component list is every
 * element child of that bag, or an empty list when there is no bag.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.ServicePortPostUpdateStrategy;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IPluginComponentBag;
import com.cyderex.ide.model.IServicePort;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * This class is a concrete implementation of the interface {@link IServicePort}
 */
public class ServicePort extends FloatingEventsContainer implements
		IServicePort {

	/**
	 * QName of this element
	 */
	public static final QName QNAME = getQName("ServicePort");

	private static final Class<IServicePort> PUBLIC_TYPE = IServicePort.class;

	/**
	 * The post-update strategy is static and shared by every ServicePort.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ServicePortPostUpdateStrategy();

	/**
	 * Constructs a new ServicePort instance
	 * 
	 * @param elem
	 * @param modelId
	 */
	public ServicePort(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IServicePort> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isSecureLocally() {
		// Reads only this element's own secure attribute, and only the exact text "true" counts.
		return "true".equals(valueOf("@secure"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<IAction> getActionList() {
		return selectElements("Action", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final IOperations getPluginComponentBag() {
		// The Operations child serves as the plugin component bag; the cast assumes that child is
		// an operations element.
		return (IOperations) selectSingleElement("Operations", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<IOperation> getPluginComponentList() {
		IPluginComponentBag<?> bag = getPluginComponentBag();
		if (bag == null) {
			// A port without an Operations child gets a fresh empty list rather than null.
			return Lists.newArrayList();
		}
		// "*" selects every element child of the bag, whatever its name.
		return bag.selectElements("*");
	}

}
