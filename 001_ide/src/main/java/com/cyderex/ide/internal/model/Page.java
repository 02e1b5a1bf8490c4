/*
 * Wraps a Page element and derives its role from its parent and its attributes. It decides whether
 * the page is the content page, top-level, default or home. Boolean flags are read as the exact
 * string "true". Child lookups cover parameters, layout grids and events, and incoming flows come
 * from XPath keys bound to the page's @id. isContentPage feeds both the landmark reference and
 * isTopLevel, so changing how a content page is detected changes all three. The update and
 * post-update strategies are shared static instances.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.PagePostUpdateStrategy;
import com.cyderex.ide.core.operations.PageUpdateStrategy;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IFrontEndView;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;
import com.cyderex.ide.model.IParameterFlow;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class Page extends GenericPage implements IPage {

	public static final QName QNAME = getQName("Page");

	private static final Class<IPage> PUBLIC_TYPE = IPage.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new PageUpdateStrategy();

	/**
	 * Post-update handling is page-specific, while the update strategy has its own
	 * PageUpdateStrategy as well.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new PagePostUpdateStrategy();

	public Page(Element element, String modelId) {
		super(element, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IPage> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final ILandmarkElementsReference getParentLandmarkElementsReference() {
		IMFElement parentElement = getParentElement();
		if (parentElement instanceof ILandmarkElementsReference) {
			// A content page never reports a landmark parent, even when its parent element can
			// hold landmarks.
			return isContentPage() ? null
					: (ILandmarkElementsReference) parentElement;
		}
		return null;
	}

	@Override
	public final boolean isDefault() {
		IDefaultElementReference ref = getParentDefaultElementReference();
		// Uses identity comparison, so the page is default only if the reference returns this very
		// wrapper object.
		return ref != null && ref.getDefaultElement() == this;
	}

	@Override
	public final IDefaultElementReference getParentDefaultElementReference() {
		return WebModelHelper.computeParentDefaultElementReference(this);
	}

	@Override
	public final boolean isHome() {
		IHomeViewElementReference ref = getParentHomeViewElementReference();
		if (ref != null) {
			// A missing home reference means the page cannot be home, so the method returns false
			// instead of dereferencing null.
			return ref.getHomeViewElement() == this;
		}
		return false;
	}

	@Override
	public final IHomeViewElementReference getParentHomeViewElementReference() {
		return WebModelHelper.computeParentHomeViewElementReference(this);
	}

	@Override
	public final boolean contributeLandmarks() {
		// As with the other flags below, only "true" counts; absence or any other text gives
		// false.
		return "true".equals(valueOf("@landmark"));
	}

	@Override
	public final boolean isProtected() {
		return "true".equals(valueOf("@protected"));
	}

	@Override
	public final boolean isSecureLocally() {
		return "true".equals(valueOf("@secure"));
	}

	@Override
	public final boolean useCustomDescriptor() {
		return "true".equals(valueOf("@customDescriptor"));
	}

	@Override
	public final boolean hasCustomURLName() {
		// Trims before measuring, so a name made only of whitespace, such as "  ", counts as no
		// custom name.
		return getCustomURLName().trim().length() > 0;
	}

	@Override
	public final String getCustomURLName() {
		return valueOf("@customURLName");
	}

	@Override
	public final List<IParameterDeclaration> getParameterDeclarationList() {
		IParameterDeclarations parameterDeclarations = getParameterDeclarations();
		// A page without a Parameters child yields a new empty list rather than null.
		return parameterDeclarations == null ? Lists
				.<IParameterDeclaration> newArrayList() : parameterDeclarations
				.getParameterDeclarationList();
	}

	@Override
	public final IParameterDeclarations getParameterDeclarations() {
		return (IParameterDeclarations) selectSingleElement("Parameters", null);
	}

	@Override
	public final boolean hasGrid() {
		return getGrid() != null;
	}

	@Override
	public final IGrid getGrid() {
		// getGrid takes the first matching layout:Grid child, whereas getGridList returns all of
		// them.
		return (IGrid) selectSingleElement("layout:Grid", null);
	}

	@Override
	public final List<IGrid> getGridList() {
		return selectElements("layout:Grid", null);
	}

	@Override
	public final boolean isContentPage() {
		IMFElement parentElement = getParentElement();
		// A page is the content page only when its parent is a hybrid module definition whose
		// @contentPage attribute equals this page's @id; with any other parent it is false.
		return parentElement instanceof IHybridModuleDefinition ? valueOf(
				"@id").equals(parentElement.valueOf("@contentPage"))
				: false;
	}

	@Override
	public final boolean isTopLevel() {
		IMFElement parentElement = getParentElement();
		// A page is top-level when its parent is a front-end view or an area. Under a hybrid
		// module definition it is top-level unless it is that module's content page, and under any
		// other parent it is not.
		return parentElement instanceof IFrontEndView
				|| parentElement instanceof IArea ? true
				: parentElement instanceof IHybridModuleDefinition ? !isContentPage()
						: false;
	}

	@Override
	public final IEvents getEvents() {
		return (IEvents) selectSingleElement("Events", null);
	}

	@Override
	public final List<IBoundaryEvent> getEventList() {
		List<IBoundaryEvent> list = selectElements("Events/*", null);
		// Keeps only the Events children that are boundary events, removing others in place
		// through the iterator.
		for (Iterator<?> it = list.iterator(); it.hasNext();) {
			if (!(it.next() instanceof IBoundaryEvent)) {
				it.remove();
			}
		}
		return list;
	}

	@Override
	public final List<? extends IBoundaryElement> getBoundaryElementList() {
		// A page's boundary elements are exactly its filtered event list.
		return getEventList();
	}

	@Override
	public final List<INavigationFlow> getIncomingNavigationFlowList() {
		MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
		vars.addVariable("id", "@id");
		// The key lookup is bound to this page's @id and returns the navigation flows that arrive
		// at the page.
		return selectElements("key('incomingNavigationFlows', $id)",
				vars.evaluate(this));
	}

	@Override
	public final List<IDataFlow> getIncomingDataFlowList() {
		MFElement.XPathVariableSet vars = new MFElement.XPathVariableSet(this);
		vars.addVariable("id", "@id");
		return selectElements("key('incomingDataFlows', $id)",
				vars.evaluate(this));
	}

	@Override
	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		return Flows.getIncomingFlowsPhysically(this);
	}

	@Override
	public final List<ILayoutEvent> getLayoutEventList() {
		// Layout events are the direct layout:Event children of the page, separate from the events
		// under the Events child.
		return selectElements("layout:Event", null);
	}

}
