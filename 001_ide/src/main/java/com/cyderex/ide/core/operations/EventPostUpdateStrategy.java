/*
 * Post-update base for events: it checks the validate attribute of view-validating events, then
 * hands off to a subclass hook. The validate flag stays only when the event's parent is a view
 * component whose top plugin type is a form-based component type and the flag is exactly "true".
 * In every other case a non-empty value is removed.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewValidatingEvent;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

/**
 * Base class for post update strategy classes of {@link IEvent}
 * @param <E> Type of element
 */
abstract class EventPostUpdateStrategy<E extends IEvent<?>> extends AbstractEventNPortPostUpdateStrategy<E> {

	/**
	 * Final so the validate check always runs before the subclass's own post-update in
	 * doPostUpdate2.
	 */
	@Override
	final void doPostUpdate(E element, IMFRootElement rootElement, RedoUndoOperations operations) {
		if (element instanceof IViewValidatingEvent) {
			String validate = element.valueOf("@validate");
			IViewValidatingEvent event = (IViewValidatingEvent) element;
			// Fails if the project holding the root element has no supported components project
			// type.
			ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType
					.getSupportedType(MFPlugin.getDefault().getFile(rootElement).getProject()));
			IBoundaryElementsContainer parent = event.getParentBoundaryElementsContainer();
			ITopPluginType<?, ?, ?> unitType = (parent instanceof IViewComponent)
					? UnitHelper.getTopPluginType(parent, componentsProjectType) : null;
			// Example: validate="true" on an event of a form-based component is kept, while
			// "TRUE", or "true" on a non-form component or a parent that is not a view component,
			// is cleared.
			if (!(unitType instanceof IComponentType && ((IComponentType) unitType).isFormBased()
					&& "true".equals(validate))) {
				// Skips the change when the attribute is already empty, so no redundant operation
				// is recorded.
				if (!Strings.isNullOrEmpty(validate)) {
					Operations.changeAttributeValue(event, "validate", (String) null, operations, rootElement);
				}
			}
		}
		// Reached for every event type, validating or not.
		doPostUpdate2(element, rootElement, operations);
	}

	/**
	 * No-op by default; subclasses override it for their own post-update steps.
	 */
	protected void doPostUpdate2(E element, IMFRootElement rootElement, RedoUndoOperations operations) { }
}
