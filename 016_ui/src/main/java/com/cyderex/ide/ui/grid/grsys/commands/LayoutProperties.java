/*
 * Snapshots of per-element layout data that can be replayed onto another model element, plus the
 * key used to pair a source element with its counterpart. computeId builds that key from the
 * element's qualified name and either a referenced attribute value or an event reference value.
 * Subclasses capture their data at construction and write it back in transferTo.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutInteractor;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.ISubPage;

abstract class LayoutProperties {
	
	/**
	 * The model types whose layout data is taken into account; LayoutSubElements builds its
	 * per-type tag table from this array.
	 */
	@SuppressWarnings("unchecked")
	protected static final Class<? extends IMFElement>[] PUBLIC_TYPES =
			new Class[]{
				ISubPage.class,
				ILayoutComponent.class,
				ILayoutModule.class,
				ILayoutAttribute.class,
				ILayoutField.class,
				ILayoutEvent.class,
				ICell.class,
				ICustomLocation.class,
				IGrid.class
			};
	
	public abstract void transferTo(MFElement targetElement);
	
	/**
	 * Returns null for any element that is neither an interactor nor an event, and callers treat
	 * null or empty as "no counterpart". For an interactor the key is the qualified name followed
	 * by the value of its reference attribute, so name "N" with attribute value "a1" gives "Na1".
	 */
	static final String computeId(IMFElement element) {
		if(element instanceof ILayoutInteractor<?>) {
			ILayoutInteractor<?> layoutInteractor = (ILayoutInteractor<?>)element;
			String attributeName = layoutInteractor.getReferenceAttributeName();
			return element.getQualifiedName() + element.valueOf('@' + attributeName);
		} else if(element instanceof ILayoutEvent) {
			ILayoutEvent layoutEvent = (ILayoutEvent)element;
			String event = layoutEvent.getReferenceValue();
			if(Strings.isNullOrEmpty(event)) {
				throw new RuntimeException("TODO...");
			}
			return element.getQualifiedName() + event;
		}
		return null;
	}
}
