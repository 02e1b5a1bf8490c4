/*
 * Action is a model element that wraps a dom4j element and reads its state from XML attributes
 * through valueOf. It resolves its action definition from the id in its @definition attribute. It
 * filters the children of its Events bag by event type. It finds incoming flows with XPath key
 * lookups bound to its own @id. Whether it is default, home or landmark is decided by its parent
 * references, not by its own attributes. Every Action shares the same update and post-update
 * strategy instances.
 */
package com.cyderex.ide.internal.model;

import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.DefinitionTypes;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.ActionPostUpdateStrategy;
import com.cyderex.ide.core.operations.ActionUpdateStrategy;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.ISuccessFlow;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class Action extends AbstractModuleOrAction implements IAction {
	
	public static final QName QNAME = getQName("Action");

	private static final Class<IAction> PUBLIC_TYPE = IAction.class;

	/**
	 * A single instance created once and returned to every Action by getUpdateStrategy.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ActionUpdateStrategy();

	/**
	 * Shared in the same way as UPDATE_STRATEGY and returned by getPostUpdateStrategy.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ActionPostUpdateStrategy();

	public Action(Element elem, String modelId) {
		super(elem, modelId);
	}

	
	
	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<IAction> getPublicType() {
		return PUBLIC_TYPE;
	}

	// Predicates methods

	public final boolean isDefault() {
		// True only when the enclosing default-element reference points at this very object, since
		// == compares identity and not equals. With no such reference the action is never default.
		IDefaultElementReference parent = getParentDefaultElementReference();
		if (parent == null) {
			return false;
		} else {
			return (parent.getDefaultElement() == this);
		}
	}

	public final IDefaultElementReference getParentDefaultElementReference() {
		return WebModelHelper.computeParentDefaultElementReference(this);
	}

	public final boolean isHome() {
		// The same identity rule as isDefault applies, against the home view element of the parent
		// reference.
		IHomeViewElementReference homeViewElementReference = getParentHomeViewElementReference();
		if (homeViewElementReference != null) {
			return (homeViewElementReference.getHomeViewElement()==this);
		}
		return false;
	}

	public final IHomeViewElementReference getParentHomeViewElementReference() {
		return WebModelHelper.computeParentHomeViewElementReference(this);
	}

	public final ILandmarkElementsReference getParentLandmarkElementsReference() {
		// Only the direct parent is checked; no ancestor further up is searched, so a landmark
		// reference two levels up yields null.
		IMFElement parent = getParentElement();
		if (parent instanceof ILandmarkElementsReference) {
			return (ILandmarkElementsReference)parent;
		} else {
			return null;
		}
	}

	public final boolean contributeLandmarks() {
		// Only the exact string "true" counts; "TRUE", "1" or a missing attribute all give false.
		return "true".equals(valueOf("@landmark"));
	}
	
	public final boolean isProtected() {
		return "true".equals(valueOf("@protected"));
	}
	
	public final boolean isSecureLocally() {
		return "true".equals(valueOf("@secure"));
	}
	
	public final boolean hasCustomURLName() {
		// A name made only of whitespace counts as absent: "  " trims to length 0, so the result
		// is false.
		if (getCustomURLName().trim().length() > 0) {
			return true;
		}
		return false;
	}
	
	public final String getCustomURLName() {
		return valueOf("@customURLName");
	}

	public final String getDefinitionIdRef() {
		return valueOf("@definition");
	}
	
	public final IActionDefinition getDefinition() {
		// The id in @definition is resolved through getElementById and cast, so a registered
		// element of another type would fail here with ClassCastException.
		return (IActionDefinition)getElementById(getDefinitionIdRef());
	}
	
	public final DefinitionTypes.ActionType getDefinitionType() {
		return (DefinitionTypes.ActionType)DefinitionTypes.getType(this);
	}
	
	public final IEvents getEvents() {
		return (IEvents)selectSingleElement("Events", null);
	}

	public final List<IActionEvent<?>> getEventList() {
		// With no Events child a new empty list is returned. Otherwise every child of the bag is
		// selected and those that are not IActionEvent are removed in place through the iterator.
		// The filtered raw list is then returned as the typed list.
		IEvents bag = getEvents();
		if (bag == null) {
			return Lists.newArrayList();
		} else {
			List elems = bag.selectElements("*");
			for (Iterator<?> i = elems.iterator(); i.hasNext();) {
				if (!(i.next() instanceof IActionEvent<?>)) {
					i.remove();
				}
			}
			return elems;
		}
	}
	
	public final List<? extends IBoundaryElement> getBoundaryElementList() {
		// Boundary elements of an action are exactly its action events.
		return getEventList();
	}
	
	public final List<ISuccessEvent> getSuccessEventList() {
		// The same filtering as getEventList, keeping only ISuccessEvent children.
		IEvents bag = getEvents();
		if (bag == null) {
			return Lists.newArrayList();
		} else {
			List elems = bag.selectElements("*");
			for (Iterator<?> i = elems.iterator(); i.hasNext();) {
				if (!(i.next() instanceof ISuccessEvent)) {
					i.remove();
				}
			}
			return elems;
		}
	}

	public final List<IErrorEvent> getErrorEventList() {
		// The same filtering again, keeping only IErrorEvent children.
		IEvents bag = getEvents();
		if (bag == null) {
			return Lists.newArrayList();
		} else {
			List elems = bag.selectElements("*");
			for (Iterator<?> i = elems.iterator(); i.hasNext();) {
				if (!(i.next() instanceof IErrorEvent)) {
					i.remove();
				}
			}
			return elems;
		}
	}

	public final List<INavigationFlow> getIncomingNavigationFlowList() {
		MFElement.XPathVariableSet varSet;
		// $id is bound to this element's @id, evaluated against this element and passed to key().
		// The result is whatever is indexed under incomingNavigationFlows for that id.
		varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingNavigationFlows', $id)",
				varSet.evaluate(this));
	}

	public final List<IDataFlow> getIncomingDataFlowList() {
		// The same $id binding as the navigation lookup, against the incomingDataFlows key.
		MFElement.XPathVariableSet varSet;
		varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingDataFlows', $id)",
				varSet.evaluate(this));
	}

	
	@Override
	public final List<ISuccessFlow> getIncomingSuccessFlowList() {
		// The same $id binding, against the incomingSuccessFlows key.
		MFElement.XPathVariableSet varSet;
		varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingSuccessFlows',$id)",
				varSet.evaluate(this));
	}

	@Override
	public final List<IErrorFlow> getIncomingErrorFlowList() {
		// The same $id binding, against the incomingErrorFlows key.
		MFElement.XPathVariableSet varSet;
		varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingErrorFlows',$id)",
				varSet.evaluate(this));
	}

	@Override
	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		// Unlike the other incoming lists, parameter flows come from the Flows helper rather than
		// from an XPath key.
		return Flows.getIncomingFlowsPhysically(this);
	}
	
}
