/*
 * Edits the order of events on an element that references sortable events. The candidates are the
 * element's events as ordered by WebModelHelper for the project's component type, looked up from
 * the project of the file that holds the element's root. refresh chooses what the field shows: a
 * cleared description when there is no model, an empty order for components that cannot place
 * layout components, the ids of every available event when no order is stored yet, and otherwise
 * the stored value through the superclass.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.ISortableEvent;
import com.cyderex.ide.model.ISortableEventsReference;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class EventOrderPropertyItem extends AbstractOrderPropertyItem {

	public EventOrderPropertyItem(int externalEditorsCount) {
		super(
				"eventOrder", //$NON-NLS-1$
				AbstractWebMLElementClipboardHandler.EVENT_ORDER_PROPERTY.getLabel(),
				AbstractWebMLElementClipboardHandler.EVENT_ORDER_PROPERTY.getLabel(),
				null,
				externalEditorsCount);
	}

	@Override
	protected Collection<? extends IMFElement> getAvailableElements(IMFElement element) {
		// checkNotNull throws NullPointerException when the project has no supported component
		// type, instead of passing null to the helper.
		ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(element.getRootElement()).getProject()));		
		// The cast requires the element to be an ISortableEventsReference, the owner of the events
		// rather than an event itself.
		return WebModelHelper.getOrderedEventList(
				(ISortableEventsReference) element,
				componentsProjectType);
	}

	@Override
	public boolean isValidElement(IMFElement element) {
		// Entries count as valid when they are individual ISortableEvent objects.
		return element instanceof ISortableEvent;
	}

	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object commonValue) {
		// With no single model there is nothing to describe, so the dialog text is cleared and the
		// superclass handles the rest.
		if (model == null) {
			setDescriptionDialog(""); //$NON-NLS-1$
			super.refresh(models, model, commonParent, commonValue);
			return;
		}
		ISortableEventsReference sortableEventsReference = (ISortableEventsReference) model;
		setDescriptionDialog(new StringBuilder("Choose event order for '").append(WebMLElementLabelProvider.INSTANCE.getText(sortableEventsReference)).append("':").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		if (sortableEventsReference instanceof IViewComponent) {
			ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(model.getRootElement()).getProject()));		

			ITopPluginType unitType = UnitHelper.getTopPluginType(sortableEventsReference, componentsProjectType);
			// For such components the order is shown as empty, and the stored attribute is not
			// consulted.
			if (unitType instanceof IComponentType && !((IComponentType) unitType).canPlaceLayoutComponent()) {
				refreshText(sortableEventsReference, new String[0]);
				return;
			}
		}
		// A blank attribute means no order is stored, so the default order is displayed: events
		// with ids "a" and "b" give ["a", "b"].
		if (StringUtils.isBlank(sortableEventsReference.valueOf('@' + attrName))) {
			List<String> idRefList = new ArrayList<String>();
			for (IMFElement availableElement : getAvailableElements(model)) {
				idRefList.add(availableElement.valueOf("@id")); //$NON-NLS-1$
			}
			String[] idRefs = idRefList.toArray(new String[0]);
			refreshText(sortableEventsReference, idRefs);
			return;
		}
		super.refresh(models, sortableEventsReference, commonParent, commonValue);
	}
}
