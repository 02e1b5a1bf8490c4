/*
 * Layout entry that places a view component, identified by its "componentId" attribute, and groups
 * the layout attributes, fields and events nested under it. The owner interaction element and the
 * reference element are the same component, looked up by id. Only the post-update strategy is
 * overridden, so getUpdateStrategy comes from WebMLElement.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.ide.core.operations.LayoutComponentPostUpdateStrategy;
import com.cyderex.ide.model.IInteractionFlowElement;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.IViewComponent;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class LayoutComponent extends WebMLElement implements ILayoutComponent {

	public static final QName QNAME = getQName("layout:Component");
	private static final Class<ILayoutComponent> PUBLIC_TYPE = ILayoutComponent.class;
	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new LayoutComponentPostUpdateStrategy();

	public LayoutComponent(final Element elem, final String modelId) {
		super(elem, modelId);
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final Class<ILayoutComponent> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final IInteractionFlowElement getOwnerInteractionFlowElement() {
		// Unlike LayoutAttribute and LayoutField, there is no parent fallback: the owner is always
		// the element named by componentId.
		return getReferenceElement();
	}

	public final IViewComponent getReferenceElement() {
		return (IViewComponent) getElementById(getReferenceValue());
	}

	public final String getReferenceValue() {
		// Builds "@componentId" from getReferenceAttributeName() and reads its value.
		return valueOf(new StringBuilder(String.valueOf('@')).append(getReferenceAttributeName()).toString());
	}

	public final String getReferenceAttributeName() {
		return "componentId";
	}

	public final List<ILayoutAttribute> getLayoutAttributeList() {
		return selectElements("layout:Attribute", null);
	}

	public final List<ILayoutField> getLayoutFieldList() {
		return selectElements("layout:Field", null);
	}

	public final List<ILayoutEvent> getLayoutEventList() {
		return selectElements("layout:Event", null);
	}
}
