/*
 * Root element of a web project that reaches its web and domain models, definition bags, service
 * data providers, roles, BPM resources, running profiles, sub-projects and referenced projects.
 * Several accessors have a twin with a Graph prefix that returns the same type.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFRootElement;

import java.util.List;

public interface IWebProject extends IMFRootElement, IWebMLElement, IRunningProfilesReference, IURLPathCustomer {

	public static final String QUALIFIED_NAME = "WebProject";

	public static final String BACK_END_BASE_URL_ATTRIBUTE_NAME = "backEndBaseUrl";
	
	public static final String TOOL_VERSION_ATTRIBUTE_NAME = "toolVersion";
	
	IWebProject getGraphWebProject();

	IDomainModel getDomainModel();

	/** The pre-IFML data model (Entity based) of older models, or null. */
	IDataModel getDataModel();

	IDomainModel getGraphDomainModel();

	IWebModel getWebModel();
	
	IWebModel getGraphWebModel();
	
	IServiceDataProviders getGraphServiceDataProviders();
	
	/**
	 * The same view-list accessors appear on IWebModel, which this interface does not extend.
	 */
	List<ISiteView> getSiteViewList();
	
	List<IWebView> getWebViewList();

	List<IServiceView> getServiceViewList();

	List<IModuleView> getModuleViewList();
		
	IAppView getAppView();
	
	List<ICydeRexView> getCydeRexViewList();
	
	IModuleDefinitionsBag getModuleDefinitionsBag();
	
	IActionDefinitionsBag getActionDefinitionsBag();

	List<IDefinitionsBag> getGraphDefinitionsBagList();

	ILayoutViewer getGraphLayoutViewer();

	IServiceDataProviders getServiceDataProviders();
	
	IRoles getRoles();
	
	IBPMResources getBPMResources();
	
	IRunningProfiles getRunningProfiles();
	
	List<ISubProject> getSubProjectList();
	
	List<IReferencedProject> getReferencedProjectList();

	/**
	 * Redeclared with the signature inherited from IWebMLElement, so the contract does not change.
	 */
	@Override
	List<IProperty> getPropertyList();
}
