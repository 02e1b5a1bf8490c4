package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Implemented by the {@link com.cyderex.rtx.model.ServiceView read-only model} of the <code>&lt;ServiceView></code>
 * <em>IFML Concept</em>.
 * 
 *
 */
public interface IServiceView extends IMFElement, IWebMLElement, ICydeRexView, IRunningProfilesReference, ISecureElement {
	/**
	 * The fully qualified (with a namespace prefix) name of the <code>&lt;ServiceView></code> IFML Concept
	 */
	public static final String QUALIFIED_NAME = "ServiceView";

	/**
	 * Returns this <code>&lt;ServiceView></code>'s direct children {@link IServicePort}
	 * 
	 * @return the list of children <code>&lt;ServicePort></code> IFML Concepts
	 */
	List<IServicePort> getServicePortList();

	/**
	 * Gets the jobs.
	 * @return the jobs
	 */
	List<IJob> getJobList();
}
