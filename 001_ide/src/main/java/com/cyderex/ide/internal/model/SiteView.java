/*
 * Wraps the dom4j element of a site view as a model object. Its child Module, Area, Page,
 * MasterContainer and layout ComponentConfiguration elements are listed by relative XPath names.
 * Flags and the custom URL name are read from attributes. The home view element is resolved by
 * looking up the id stored in @home. The view counts as the home site view when its parent web
 * model names its @id in @homeSiteView. The update strategies are static, so every instance shares
 * the same objects.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.operations.SiteViewPostUpdateStrategy;
import com.cyderex.ide.core.operations.SiteViewUpdateStrategy;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.IHomeViewElement;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class SiteView extends FrontEndView implements ISiteView {

	/**
	 * Qualified name. The <code>QName</code> associated to the SiteView
	 * <code>webml</code> element.
	 */
	public static final QName QNAME = getQName("SiteView");

	/**
	 * IFML public interface.
	 */
	private static final Class<ISiteView> PUBLIC_TYPE = ISiteView.class;

	/**
	 * Update strategy.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new SiteViewUpdateStrategy();

	/**
	 * Post update strategy.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new SiteViewPostUpdateStrategy();

	/**
	 * The constructor.
	 * 
	 * @param fElem
	 *            The {@link Element} associated to a SiteView element.
	 * @param modelId
	 *            The associated model identifier.
	 */
	public SiteView(final Element fElem, final String modelId) {
		super(fElem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<ISiteView> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final List<IGenericLandmarkContributor> getGenericLandmarkContributors() {
		return WebMLElementHelper.getGenericLandmarkContributors(this);
	}

	@Override
	public final IHomeViewElement getHomeViewElement() {
		// The @home value is resolved by id; if it names an element that is not an
		// IHomeViewElement, the cast throws ClassCastException.
		return (IHomeViewElement) getElementById(valueOf("@home")); //$NON-NLS-1$
	}

	@Override
	public final boolean isSecureLocally() {
		// Only the exact value "true" enables the flag; any other value or a missing attribute
		// gives false.
		return "true".equals(valueOf("@secure"));
	}

	@Override
	public final boolean isLocalized() {
		return "true".equals(valueOf("@localized"));
	}

	@Override
	public final boolean hasCustomURLName() {
		// A name made only of whitespace trims to length 0, so it does not count as a custom URL
		// name.
		if (getCustomURLName().trim().length() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public final String getCustomURLName() {
		return valueOf("@customURLName"); //$NON-NLS-1$
	}

	@Override
	public final List<IModule> getModuleList() {
		// Selects only direct Module children, not modules nested deeper; null means no XPath
		// variables.
		return selectElements("Module", null);
	}

	@Override
	public final List<IArea> getAreaList() {
		return selectElements("Area", null);
	}

	@Override
	public final List<IPage> getPageList() {
		return selectElements("Page", null);
	}

	@Override
	public final List<IMasterContainer> getMasterContainerList() {
		return selectElements("MasterContainer", null);
	}

	@Override
	public final List<IComponentConfiguration> getComponentConfigurationList() {
		// The "layout:" prefix limits the match to ComponentConfiguration children in the layout
		// namespace.
		return selectElements("layout:ComponentConfiguration", null);
	}

	@Override
	public final boolean isHomeSiteView() {
		final IMFElement parent = getParentElement();
		// Only a site view whose direct parent is the web model can be the home site view; any
		// other parent gives false.
		if (parent instanceof IWebModel) {
			// For example, a view with id "sv1" under a model whose @homeSiteView is "sv1" gives
			// true, while "sv2" gives false.
			return (valueOf("@id")).equals(parent.valueOf("@homeSiteView"));
		}
		return false;
	}
}
