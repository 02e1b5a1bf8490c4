/*
 * Wraps the dom4j element of a set-context event as a model object and answers questions about it
 * by reading its own attributes and looking at its neighbours in the model. Flags and the custom
 * URL name come from attributes through valueOf. Home and default status come from a parent
 * reference that WebModelHelper finds, which must hold this very instance. Incoming navigation,
 * data, success and error flows are found through XPath key lookups on this element's @id.
 * Outgoing success flows are its SuccessFlow children, and parameter flows in both directions come
 * from the Flows helper.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.SetContextEventPostUpdateStrategy;
import com.cyderex.ide.core.operations.SetContextEventUpdateStrategy;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISuccessFlow;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class SetContextEvent extends FloatingEvent implements ISetContextEvent {

	/**
	 * Qualified name. The <code>QName</code> associated to the SetContextEvent
	 * <code>webml</code> element.
	 */
	public static final QName QNAME = getQName("SetContextEvent");

	/**
	 * IFML public interface.
	 */
	private static final Class<ISetContextEvent> PUBLIC_TYPE = ISetContextEvent.class;

	/**
	 * Update strategy.
	 */
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new SetContextEventUpdateStrategy();

	/**
	 * Post update strategy.
	 */
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new SetContextEventPostUpdateStrategy();

	/**
	 * The constructor.
	 * 
	 * @param fElem
	 *            The {@link Element} associated to a SetContextEvent element.
	 * @param modelId
	 *            The associated model identifier.
	 */
	public SetContextEvent(final Element fElem, final String modelId) {
		super(fElem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		// One static strategy instance is shared by every SetContextEvent, so it must not keep
		// per-element state.
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<ISetContextEvent> getPublicType() {
		return PUBLIC_TYPE;
	}

	@Override
	public final boolean hasCustomURLName() {
		// Trimming means a name of only blanks counts as no name, e.g. "  " trims to length 0 and
		// gives false.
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
	public final boolean isHome() {
		IHomeViewElementReference homeViewElementReference = getParentHomeViewElementReference();
		if (homeViewElementReference != null) {
			// This is an identity check, not equals, so it is true only when the reference points
			// to this exact instance.
			if (homeViewElementReference.getHomeViewElement() == this) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public final IHomeViewElementReference getParentHomeViewElementReference() {
		return WebModelHelper.computeParentHomeViewElementReference(this);
	}

	@Override
	public final boolean isDefault() {
		IDefaultElementReference parent = getParentDefaultElementReference();
		// The null test short-circuits first, so an event with no enclosing default reference is
		// simply not default.
		if (parent != null && parent.getDefaultElement() == this) {
			return true;
		}
		return false;
	}

	@Override
	public final IDefaultElementReference getParentDefaultElementReference() {
		return WebModelHelper.computeParentDefaultElementReference(this);
	}

	@Override
	public final boolean isProtected() {
		// Only the exact string "true" counts, so "TRUE", "yes" or a missing attribute all give
		// false; writing the literal first also keeps a null value from throwing.
		return "true".equals(valueOf("@protected"));
	}

	@Override
	public final boolean isSecureLocally() {
		return "true".equals(valueOf("@secure"));
	}

	@Override
	public final boolean contributeLandmarks() {
		return "true".equals(valueOf("@landmark"));
	}

	@Override
	public final ILandmarkElementsReference getParentLandmarkElementsReference() {
		final IMFElement parent = getParentElement();
		if (parent == null) {
			return null;
		}
		// The event must sit directly inside an IEvents container, or this throws
		// IllegalStateException; the landmark reference is then looked for one level higher, at
		// the grandparent.
		Preconditions.checkState(parent instanceof IEvents);

		final IMFElement elem = parent.getParentElement();
		// A grandparent of any other type means the event has no landmark reference, and null is
		// returned.
		if (elem instanceof ILandmarkElementsReference) {
			return (ILandmarkElementsReference) elem;
		}
		return null;
	}

	@Override
	public final List<INavigationFlow> getIncomingNavigationFlowList() {
		// $id is bound to this element's own @id, so the key lookup returns the navigation flows
		// registered under that id.
		final MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingNavigationFlows', $id)", varSet.evaluate(this));
	}

	@Override
	public final List<IDataFlow> getIncomingDataFlowList() {
		final MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		// Same lookup as for navigation flows, but through the 'incomingDataFlows' key.
		return selectElements("key('incomingDataFlows', $id)", varSet.evaluate(this));
	}

	@Override
	public final List<ISuccessFlow> getIncomingSuccessFlowList() {
		final MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingSuccessFlows',$id)", varSet.evaluate(this));
	}

	@Override
	public final List<IErrorFlow> getIncomingErrorFlowList() {
		final MFElement.XPathVariableSet varSet = new MFElement.XPathVariableSet(this);
		varSet.addVariable("id", "@id");
		return selectElements("key('incomingErrorFlows',$id)", varSet.evaluate(this));
	}

	@Override
	public final Collection<? extends IParameterFlow> getIncomingParameterFlowList() {
		// Parameter flows are not found through an XPath key but through the Flows helper, which
		// is given this element.
		return Flows.getIncomingFlowsPhysically(this);
	}

	@Override
	public final List<ISuccessFlow> getOutgoingSuccessFlowList() {
		// The relative path selects only direct SuccessFlow children; null means no XPath
		// variables are bound.
		return selectElements("SuccessFlow", null);
	}

	@Override
	public final Collection<? extends IParameterFlow> getOutgoingParameterFlowList() {
		return Flows.getOutgoingFlowsPhysically(this);
	}
}
