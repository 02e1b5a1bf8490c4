/*
 * Wraps a WebView DOM element as a front-end view, exposing its pages, areas and parameter
 * declarations by child element name. The home and login entries are resolved by reading an id
 * from an attribute of this element and looking it up with getElementById. Update and post-update
 * strategies are static, so every WebView shares one instance of each.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.operations.WebViewPostUpdateStrategy;
import com.cyderex.ide.core.operations.WebViewUpdateStrategy;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.ILoginPanel;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebView;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class WebView extends FrontEndView implements IWebView {
	
	public static final QName QNAME = WebMLElement.getQName("WebView");
	
	private static final Class<IWebView> PUBLIC_TYPE = IWebView.class;
	
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new WebViewUpdateStrategy();
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new WebViewPostUpdateStrategy();

	public WebView(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IWebView> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final boolean isHomeWebView() {
		IMFElement parent = getParentElement();
		if (parent instanceof IWebModel) {
			// True only when the parent is a web model whose homeWebView attribute equals this
			// view's id, for example id wv1 and homeWebView wv1; any other parent gives false
			// without comparing.
			return valueOf("@id").equals(parent.valueOf("@homeWebView"));
		}
		return false;
	}

	public final IHomeViewElement getHomeViewElement() {
		// The home attribute is treated as an element id and the result is cast, so the referenced
		// element must implement IHomeViewElement.
		return (IHomeViewElement) getElementById(valueOf("@home"));
	}

	public final ILoginPanel getLoginPanel() {
		// Same lookup through the login attribute; the referenced element must implement
		// ILoginPanel.
		return (ILoginPanel) getElementById(valueOf("@login"));
	}

	public final List<IParameterDeclaration> getParameterDeclarationList() {
		IParameterDeclarations parameterDeclarations = getParameterDeclarations();
		// A missing Parameters child yields a fresh empty list rather than null.
		if (parameterDeclarations == null) {
			return Lists.newArrayList();
		}
		return parameterDeclarations.getParameterDeclarationList();
	}

	public final IParameterDeclarations getParameterDeclarations() {
		return selectSingleElement("Parameters", null);
	}
	
	public final List<IGenericLandmarkContributor> getGenericLandmarkContributors() {
		// Delegates to WebMLElementHelper with this view instead of reading a child element.
		return WebMLElementHelper.getGenericLandmarkContributors(this);
	}

	public final List<IArea> getAreaList() {
		// Area, AbstractPage and Page are separate lookups, each by its own element name.
		return selectElements("Area", null);
	}
	
	public final List<IAbstractPage> getAbstractPageList() {
		return selectElements("AbstractPage", null);
	}

	public final List<IPage> getPageList() {
		return selectElements("Page", null);
	}

}
