/*
 * Wraps a ServiceView element, the service layer that holds service ports and jobs. It reads the
 * local @secure flag and lists its ServicePort and Job children. The update and post-update
 * strategies are shared static instances.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ServiceViewPostUpdateStrategy;
import com.cyderex.ide.core.operations.ServiceViewUpdateStrategy;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.IServicePort;
import com.cyderex.ide.model.IServiceView;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Represents the implementation of the service layer, holding its service
 * ports and jobs.
 * 
 */
public class ServiceView
	extends WebMLElement
	implements IServiceView{
	
	public static final QName QNAME = WebMLElement.getQName("ServiceView");
	
	private static final Class<IServiceView> PUBLIC_TYPE = 
		IServiceView.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY =
		new ServiceViewUpdateStrategy();
	
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY =
		new ServiceViewPostUpdateStrategy();
	
	public ServiceView(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}
	
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IServiceView> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final boolean isSecureLocally() {
		// Only the exact string "true" counts; a missing attribute or a value such as "TRUE" gives
		// false.
		return "true".equals(valueOf("@secure"));
	}

	public final List<IServicePort> getServicePortList() {
		// Relative paths select direct ServicePort children here and Job children in getJobList.
		return selectElements("ServicePort", null);
	}
	
	public final List<IJob> getJobList() {
		return selectElements("Job", null);
	}
}
