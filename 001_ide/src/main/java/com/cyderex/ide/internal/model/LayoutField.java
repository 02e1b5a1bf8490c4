/*
 * Layout entry that links a view component to one of its sub-units, named by the "field"
 * attribute. The component is resolved from an explicit componentId first, then from an
 * IViewComponent parent, else null. It shares the LayoutComponentPartUpdateStrategy type with
 * layout attributes and events, while its post-update strategy is specific to fields.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutComponentPartUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutFieldPostUpdateStrategy;
import com.cyderex.ide.model.IInteractionFlowElement;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewElement;

import org.dom4j.Element;
import org.dom4j.QName;

public final class LayoutField extends WebMLElement implements ILayoutField {

	public static final QName QNAME = getQName("layout:Field");
	private static final Class<ILayoutField> PUBLIC_TYPE = ILayoutField.class;
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new LayoutComponentPartUpdateStrategy();
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new LayoutFieldPostUpdateStrategy();

	public LayoutField(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<ILayoutField> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final IInteractionFlowElement getOwnerInteractionFlowElement() {
		// The owner is the interaction element, so it follows the componentId-then-parent rule
		// below.
		return getInteractionElement();
	}

	public final ISubUnit getReferenceElement() {
		// Looks up the id held in "@field" and casts the result to ISubUnit.
		return (ISubUnit) getElementById(getReferenceValue());
	}

	public final String getReferenceValue() {
		return valueOf(new StringBuilder(String.valueOf('@')).append(getReferenceAttributeName()).toString());
	}

	public final String getReferenceAttributeName() {
		return "field";
	}

	public final IViewElement getInteractionElement() {
		String id = getInteractionElementId();
		// A non-empty componentId is resolved by id and cast to IViewComponent. Otherwise only a
		// parent that is an IViewComponent is returned, and any other parent gives null.
		if (!Strings.isNullOrEmpty(id)) {
			return (IViewComponent) getElementById(id);
		} else {
			IMFElement p = getParentElement();
			if (p instanceof IViewComponent) {
				return (IViewComponent) p;
			} else
				return null;
		}
	}

	public final String getInteractionElementId() {
		return valueOf("@componentId");
	}
}
