/*
 * Abstract container for layout content. Typed getters select child grids, sub-pages, modules,
 * components, attributes, fields, events and component configurations by tag name. Generic getters
 * select every child with "*" and filter by interface. isEmpty and getSingleLayoutItem look only
 * at ILayoutItem children, so other children never make a location non-empty.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IComponentConfiguration;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutItem;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.ILayoutPlaceableItem;
import com.cyderex.ide.model.ISubPage;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

abstract class LayoutLocation extends WebMLElement implements ILayoutLocation {

	public LayoutLocation(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final boolean hasGrid() {
		// True when selectSingleElement finds a layout:Grid; getGrid yields one match, while
		// getGridList returns them all.
		return getGrid() != null;
	}

	public final IGrid getGrid() {
		return (IGrid) selectSingleElement("layout:Grid", null);
	}

	public final List<IGrid> getGridList() {
		return selectElements("layout:Grid", null);
	}

	public final List<ISubPage> getSubPageList() {
		return selectElements("layout:SubPage", null);
	}

	public final List<ILayoutModule> getLayoutModuleList() {
		return selectElements("layout:Module", null);
	}

	public final List<ILayoutComponent> getLayoutComponentList() {
		return selectElements("layout:Component", null);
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

	public final List<ILayoutItem> getLayoutItemList() {
		// Selects all children, then removes in place each one that is not an ILayoutItem, so the
		// returned list holds only items.
		List<ILayoutItem> elems = selectElements("*", null);
		Iterator<?> i = elems.iterator();
		while (i.hasNext())
			if (!(i.next() instanceof ILayoutItem))
				i.remove();

		return elems;
	}

	public final List<ILayoutPlaceableItem> getLayoutPlaceableItemList() {
		// Same in-place filtering as getLayoutItemList, but the test is ILayoutPlaceableItem.
		List<ILayoutPlaceableItem> elems = selectElements("*", null);
		Iterator<?> i = elems.iterator();
		while (i.hasNext())
			if (!(i.next() instanceof ILayoutPlaceableItem))
				i.remove();

		return elems;
	}

	public final boolean isEmpty() {
		// Returns false at the first ILayoutItem child. No children, or only children of other
		// kinds, mean empty.
		Iterator<?> i = selectElements("*").iterator();
		do {
			if (!i.hasNext())
				break;
			IMFElement e = (IMFElement) i.next();
			if (e instanceof ILayoutItem)
				return false;
		} while (true);
		return true;
	}

	public final ILayoutItem getSingleLayoutItem() {
		ILayoutItem item = null;
		// Returns the item only when exactly one child is an ILayoutItem. Zero matches give null,
		// and a second match returns null at once without scanning the rest.
		for (IMFElement e : selectElements("*"))
			if (e instanceof ILayoutItem)
				if (item == null)
					item = (ILayoutItem) e;
				else
					return null;

		return item;
	}

	public final List<IComponentConfiguration> getComponentConfigurationList() {
		return selectElements("layout:ComponentConfiguration", null);
	}
}
