/*
 * Model element for a navigation flow that takes its DOM parent as the source and the element
 * whose id is in the to attribute as the target. All instances share one post-update strategy.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.NavigationFlowPostUpdateStrategy;
import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.ISourceNavigationFlowElement;
import com.cyderex.ide.model.ITargetNavigationFlowElement;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * <p>
 * An Interaction Flow going from its parent element to the element referenced
 * by the <code>to</code> attribute.
 * </p>
 */
public final class NavigationFlow extends InteractionFlow implements
		INavigationFlow {
	/**
	 * The <i>MF definition</i> element qualified name.
	 */
	public static final QName QNAME = getQName("NavigationFlow");

	private static final Class<INavigationFlow> PUBLIC_TYPE = INavigationFlow.class;

	public NavigationFlow(Element elem, String id) {
		super(elem, id);
	}

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new NavigationFlowPostUpdateStrategy();

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return NavigationFlow.POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<INavigationFlow> getPublicType() {
		return NavigationFlow.PUBLIC_TYPE;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ISourceNavigationFlowElement getSourceElement() {
		// The source is whatever the ".." path selects, the parent element; a parent whose model
		// element is not a source flow element makes the cast throw ClassCastException.
		return (ISourceNavigationFlowElement)selectSingleElement("..",null);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ITargetNavigationFlowElement getTargetElement() {
		// A flow without a to attribute returns null before any id lookup is made.
		String toValue = getDOMElement().attributeValue("to");
		if(toValue == null) {
			return null;
		}
		return (ITargetNavigationFlowElement)getElementById(toValue);
	}

	@Override
	public final List<IComponentComputation> getComponentComputationList() {
		// Child ComponentComputation elements selected by their relative name.
		return selectElements("ComponentComputation", null);
	}
}
