/*
 * Wraps the model's root element and exposes its top-level parts, each found by selecting direct
 * children of a given name. These parts are the various view kinds, context parameters, layout
 * component configurations, locales, condition expressions and parameter declarations.
 * getCydeRexViewList merges the view lists into one, and the post-update strategy is a single
 * static instance.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.WebModelPostUpdateStrategy;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.ICydeRexView;
import com.cyderex.ide.model.IWebView;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class WebModel extends WebMLElement implements IWebModel {
	public final static QName QNAME = getQName("WebModel");
	private final static Class<IWebModel> PUBLIC_TYPE = IWebModel.class;
	/**
	 * Only a post-update strategy is overridden here; the update strategy comes from the
	 * superclass.
	 */
	private final static IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new WebModelPostUpdateStrategy();

	public WebModel(Element elem, String modelId) {
		super(elem, modelId);
	}
	
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}
	
	public final Class<IWebModel> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final List<ISiteView> getSiteViewList() {
		return selectElements("SiteView", null);
	}

	public final List<IWebView> getWebViewList() {
		return selectElements("WebView", null);
	}
	
	public final List<IServiceView> getServiceViewList() {
		return selectElements("ServiceView", null);
	}
	
	public final List<IModuleView> getModuleViewList() {
		return selectElements("ModuleView", null);
	}
	
	public final IAppView getAppView() {
		return (IAppView) selectSingleElement("AppView", null);
	}

	public final List<ICydeRexView> getCydeRexViewList() {
		// Builds a fresh list in a fixed order: site, web, service and module views, then the
		// AppView if present. Two site views, one module view and an AppView give four entries.
		final List<ICydeRexView> views = Lists.newArrayList();
		views.addAll(getSiteViewList());
		views.addAll(getWebViewList());
		views.addAll(getServiceViewList());
		views.addAll(getModuleViewList());
		final IAppView appView = getAppView();
		if (appView != null) views.add(appView);
		return views;
	}
	
	public final List<IContextParameter> getContextParameterList() {
		return selectElements("ContextParameter", null);
	}

	public final List<IComponentConfiguration> getComponentConfigurationList() {
		// The layout prefix selects ComponentConfiguration elements in that namespace, not plain
		// ones.
		return selectElements("layout:ComponentConfiguration", null);
	}
	
	public final List<ILocale> getLocaleList() {
		return selectElements("Locale", null);
	}
	
	public final List<IConditionExpression> getConditionExpressionList() {
		return selectElements("ConditionExpression", null);
	}

	public final List<IParameterDeclaration> getParameterDeclarationList() {
		final IParameterDeclarations parameterDeclarations = getParameterDeclarations();
		// With no Parameters child, a new empty list is returned rather than null.
		if (parameterDeclarations == null) return Lists.newArrayList();
		return parameterDeclarations.getParameterDeclarationList(); 
	}
	
	public final IParameterDeclarations getParameterDeclarations() {
		// The declarations live under a child named Parameters, not ParameterDeclarations.
		return (IParameterDeclarations) selectSingleElement("Parameters", null);
	}
}
