package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AreaPostUpdateStrategy;
import com.cyderex.ide.core.operations.AreaUpdateStrategy;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IGenericLandmarkContributor;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The Class Area
 *
 */
public class Area extends FloatingEventsContainer implements IArea {

	/** The Constant QNAME */
	public static final QName QNAME = getQName("Area");

	/** The Constant PUBLIC_TYPE */
	private static final Class<IArea> PUBLIC_TYPE = IArea.class;

	/** The Constant UPDATE_STRATEGY */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new AreaUpdateStrategy();

	/** The Constant POST_UPDATE_STRATEGY */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY =
			new AreaPostUpdateStrategy();

	/**
	 * Instantiates a new area
	 * 
	 * @param elem the elem
	 * @param modelId the id of the model the element belongs to
	 */
	public Area(Element elem, String modelId) {
		super(elem, modelId);
	}

	/**
	 * Gets the update strategy
	 * 
	 * @return the update strategy
	 */
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	/**
	 * Gets the post update strategy
	 * 
	 * @return the post update strategy
	 */
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * Gets the public type
	 * 
	 * @return the public type
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final Class<IArea> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Gets the generic landmark contributors
	 * 
	 * @return the generic landmark contributors
	 */
	@Override
	public final List<IGenericLandmarkContributor> getGenericLandmarkContributors() {
		return WebMLElementHelper.getGenericLandmarkContributors(this);
	}

	/**
	 * Gets the parent landmark elements reference
	 * 
	 * @return the parent landmark elements reference
	 */
	@Override
	public final ILandmarkElementsReference getParentLandmarkElementsReference() {
		// The parent is returned only when it is a landmark reference itself. Any other parent, or
		// no parent, gives null rather than an error.
		IMFElement parent = getParentElement();
		if (parent instanceof ILandmarkElementsReference) {
			return (ILandmarkElementsReference) parent;
		}
		return null;
	}

	/**
	 * Gets the default element
	 * 
	 * @return the default element
	 */
	@Override
	public final IDefaultElement getDefaultElement() {
		// The @default attribute holds the id of the default child, which is resolved through the
		// id lookup. The cast throws ClassCastException if that id names an element that is not an
		// IDefaultElement.
		return (IDefaultElement) getElementById(valueOf("@default"));
	}

	/**
	 * Returns true if the element is default component, false otherwise.
	 * 
	 * @return the returns true if the element is default, false otherwise.
	 */
	@Override
	public final boolean isDefault() {
		IDefaultElementReference parent = getParentDefaultElementReference();
		// This is an identity check. The parent's default must be this very instance, not an equal
		// one. It is false when there is no parent reference.
		if (parent != null && parent.getDefaultElement() == this) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the parent default element reference
	 * 
	 * @return the parent default element reference
	 */
	@Override
	public final IDefaultElementReference getParentDefaultElementReference() {
		return WebModelHelper.computeParentDefaultElementReference(this);
	}

	/**
	 * Returns true if element contributes landmarks
	 * 
	 * @return true if element contributes landmarks
	 */
	@Override
	public final boolean contributeLandmarks() {
		// Only the exact text "true" counts. Values like "TRUE" or "1" give false. The literal is
		// on the left, so a null value also gives false.
		return "true".equals(valueOf("@landmark"));
	}

	/**
	 * Returns true if element is protected
	 * 
	 * @return true if element is protected
	 */
	@Override
	public final boolean isProtected() {
		return "true".equals(valueOf("@protected"));
	}

	/**
	 * Returns true if element could be access only through SSL
	 * 
	 * @return true if element could be access only through SSL
	 */
	@Override
	public final boolean isSecureLocally() {
		return "true".equals(valueOf("@secure"));
	}

	/**
	 * Returns true if element participates in the project localization
	 * 
	 * @return true if element participates in the project localization
	 */
	@Override
	public final boolean isLocalized() {
		return "true".equals(valueOf("@localized"));
	}

	/**
	 * Returns true if the area has the custom url name set
	 * 
	 * @return true if area has the custom url name set
	 */
	@Override
	public final boolean hasCustomURLName() {
		// A whitespace-only name counts as unset, so "  " gives false.
		if (getCustomURLName().trim().length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the custom url name of area
	 * 
	 * @return the string
	 */
	@Override
	public final String getCustomURLName() {
		return valueOf("@customURLName");
	}

	/**
	 * Gets the area list
	 * 
	 * @return the area list
	 */
	@Override
	public final List<IArea> getAreaList() {
		// A bare name in XPath selects direct children only. Areas nested deeper are not included.
		return selectElements("Area", null);
	}

	/**
	 * Gets the abstract page list
	 * 
	 * @return the abstract page list
	 */
	@Override
	public final List<IAbstractPage> getAbstractPageList() {
		return selectElements("AbstractPage", null);
	}

	/**
	 * Gets the page list
	 * 
	 * @return the page list
	 */
	@Override
	public final List<IPage> getPageList() {
		return selectElements("Page", null);
	}

	/**
	 * Gets the master container list
	 * 
	 * @return the master container list
	 */
	@Override
	public final List<IMasterContainer> getMasterContainerList() {
		return selectElements("MasterContainer", null);
	}

	/**
	 * Gets the action list
	 * 
	 * @return the action list
	 */
	@Override
	public final List<IAction> getActionList() {
		return selectElements("Action", null);
	}

	/**
	 * Gets the module list
	 * 
	 * @return the module list
	 */
	@Override
	public final List<IModule> getModuleList() {
		return selectElements("Module", null);
	}

	/**
	 * Gets the component configuration list
	 * 
	 * @return the component configuration list
	 */
	@Override
	public final List<IComponentConfiguration> getComponentConfigurationList() {
		// Configurations live in the "layout" namespace, so the prefix is required for the match.
		return selectElements("layout:ComponentConfiguration", null);
	}

	/**
	 * Gets the incomingNavigation flow list
	 * 
	 * @return the incoming navigation flow list
	 */
	@Override
	public final List<INavigationFlow> getIncomingNavigationFlowList() {
		// Binds $id to this area's own @id attribute. The key lookup below then returns the
		// navigation flows indexed under that id.
		MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		// This depends on the 'incomingNavigationFlows' key being declared for the model. If it is
		// not, the lookup finds nothing.
		return selectElements("key('incomingNavigationFlows', $id)", varSet.evaluate(this));
	}

	/**
	 * Gets the incoming parameter flow list
	 * 
	 * @return the incoming parameter flow list
	 */
	@Override
	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		// Unlike navigation flows, parameter flows are not found through an XPath key. The Flows
		// helper collects them instead.
		return Flows.getIncomingFlowsPhysically(this);
	}
}
