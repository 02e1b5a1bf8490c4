/*
 * Extends many holder and configurator contracts, so one web model element can carry special
 * pages, component configurations, condition expressions, visibility and layout settings, and
 * parameter declarations. It adds attribute-name constants and accessors for each kind of view.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

/**
 * Model element holding the site, web, service, module and CydeRex views, the app view, context
 * parameters and locales.
 */
public interface IWebModel extends IMFElement, IWebMLElement,
							   ISpecialPageHolder, IComponentConfigurationHolder,
							   IConditionExpressionHolder,
							   IGridVisibilityConditionConfigurator, ICellVisibilityConditionConfigurator,
							   IAttributeVisibilityConditionConfigurator, IFieldVisibilityConditionConfigurator,
							   IEventVisibilityConditionConfigurator, ILayoutManagerConfigurator,
							   ICellLayoutConfigurator, IGridLayoutConfigurator, IFrameLayoutConfigurator,
							   IAttributeLayoutConfigurator, IFieldLayoutConfigurator,
							   IEventLayoutConfigurator, IPageLayoutConfigurator, IScreenLayoutConfigurator,
							   IParameterDeclarationHolder {

	public static final String QUALIFIED_NAME = "WebModel";

	public static final String HOME_SITE_VIEW_ATTRIBUTE_NAME = "homeSiteView";

	public static final String HOME_WEB_VIEW_ATTRIBUTE_NAME = "homeWebView";

	public static final String DEFAULT_LOCALE_ATTRIBUTE_NAME = "defaultLocale";
	
	public static final String LOGIN_DEFINITION_ATTRIBUTE_NAME = "loginDefinition";
	
	/**
	 * Each kind of view has its own list, so a caller that needs every view must combine the
	 * lists.
	 */
	List<ISiteView> getSiteViewList();
	
	List<IWebView> getWebViewList();
	
	List<IServiceView> getServiceViewList();
	
	List<IModuleView> getModuleViewList();
	
	/**
	 * The app view is a single element, while every other kind of view is returned as a list.
	 */
	IAppView getAppView();
	
	List<ICydeRexView> getCydeRexViewList();
	
	List<IContextParameter> getContextParameterList();
	
	List<ILocale> getLocaleList();


}
