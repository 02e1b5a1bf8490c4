package com.cyderex.ide.internal.model;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.ScreenPostUpdateStrategy;
import com.cyderex.ide.core.operations.ScreenUpdateStrategy;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILoginPanelReference;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IToolbar;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Represents IScreen element.
 * 
 * @see IScreen
 */
public class Screen extends MobileViewContainer implements IScreen {

	/**
	 * Creates a new WebML DOM element.
	 * 
	 * @param elem
	 *            The wrapped DOM element.
	 * @param modelId
	 *            The identifier of the model that contains this element.
	 */
	public Screen(Element elem, String modelId) {
		super(elem, modelId);

	}

	/**
	 * Returns the update strategy that must be used in case of values update of
	 * this element.
	 */
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	/**
	 * Returns the post update strategy that must be used in case of values update of
	 * this element.
	 */
	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	/**
	 * QName of this element.
	 */
	public static final QName QNAME = getQName("Screen");
	/**
	 * The public API interface of this element.
	 */
	private static final Class<IScreen> PUBLIC_TYPE = IScreen.class;
	/**
	 * The update strategy stored all the strategies that must be executed to handle
	 * update of model elements ids.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ScreenUpdateStrategy();
	/**
	 * The post update strategy stored all the strategies that must be executed to
	 * handle update of model elements ids.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ScreenPostUpdateStrategy();

	/**
	 * Returns the element public interface type.
	 */
	@Override
	public final Class<IScreen> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final List<IToolbar> getToolbarList() {
		return selectElements("Toolbar", null);
	}

	@Override
	public final boolean isHome() {
		// A screen is home only when the home reference found for it points to this very instance,
		// compared by identity. No reference yields false.
		final IHomeViewElementReference parentHomeViewElementReference = getParentHomeViewElementReference();
		if (parentHomeViewElementReference != null) {
			return parentHomeViewElementReference.getHomeViewElement() == this;
		}
		return false;
	}

	@Override
	public final IHomeViewElementReference getParentHomeViewElementReference() {
		return WebModelHelper.computeParentHomeViewElementReference(this);
	}

	@Override
	public final boolean isLogin() {
		// Same rule as isHome: only a login panel reference holding this very instance counts; no
		// reference yields false.
		final ILoginPanelReference parentLoginPanelReference = getParentLoginPanelReference();
		if (parentLoginPanelReference != null) {
			return parentLoginPanelReference.getLoginPanel() == this;
		}
		return false;
	}

	@Override
	public final ILoginPanelReference getParentLoginPanelReference() {
		return WebModelHelper.computeParentLoginPanelReference(this);
	}

	@Override
	public final boolean isProtected() {
		// Only the exact string "true" marks the screen protected; any other value, such as
		// "TRUE", or no attribute reads as false.
		return "true".equals(valueOf("@protected"));
	}

	@Override
	public final boolean hasGrid() {
		// True when a layout:Grid child exists. getGrid yields a single element even when
		// getGridList holds several.
		return getGrid() != null;
	}

	@Override
	public final IGrid getGrid() {
		return (IGrid) selectSingleElement("layout:Grid", null);
	}

	@Override
	public final List<IGrid> getGridList() {
		return selectElements("layout:Grid", null);
	}

	@Override
	public final IEvents getEvents() {
		return (IEvents) selectSingleElement("Events", null);
	}

	@Override
	public final List<IBoundaryEvent> getEventList() {
		// The Events child may hold elements of other kinds. Those that are not IBoundaryEvent are
		// removed in place, so the selected list must be modifiable.
		final List<IBoundaryEvent> elems = selectElements("Events/*", null);
		for (Iterator<?> i = elems.iterator(); i.hasNext();) {
			if (!(i.next() instanceof IBoundaryEvent)) {
				i.remove();
			}
		}
		return elems;
	}

	@Override
	public final List<? extends IBoundaryElement> getBoundaryElementList() {
		// A screen's boundary elements are exactly its boundary events, filtered the same way.
		return getEventList();
	}

	@Override
	public final List<INavigationFlow> getIncomingNavigationFlowList() {
		// Flows are found through the incomingNavigationFlows XPath key indexed by this screen's
		// id, not by scanning the document; the data flow list below works the same way.
		final MFElement.XPathVariableSet variables = new MFElement.XPathVariableSet(this);
		variables.addVariable("id", "@id");
		return selectElements("key('incomingNavigationFlows', $id)", variables.evaluate(this));
	}

	@Override
	public final List<IDataFlow> getIncomingDataFlowList() {
		final MFElement.XPathVariableSet variables = new MFElement.XPathVariableSet(this);
		variables.addVariable("id", "@id");
		return selectElements("key('incomingDataFlows', $id)", variables.evaluate(this));
	}

	@Override
	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		// Unlike the navigation and data flow lists, parameter flows come from
		// Flows.getIncomingFlowsPhysically and are returned as a collection.
		return Flows.getIncomingFlowsPhysically(this);
	}

	@Override
	public final List<ILayoutEvent> getLayoutEventList() {
		return selectElements("layout:Event", null);
	}

}
