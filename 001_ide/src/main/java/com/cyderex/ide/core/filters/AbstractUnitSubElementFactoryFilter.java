/*
 * Resolves which sub-unit type a DOM element represents, for subclass filters: its name path is
 * looked up in the unit model, scoped to the projects referenced by the element's model root.
 */
package com.cyderex.ide.core.filters;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFFactoryFilter;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.ISubUnitType;

import org.dom4j.Element;

public abstract class AbstractUnitSubElementFactoryFilter implements IMFFactoryFilter
{

	protected ISubUnitType getSubUnitType(Element elem) {
		String path = UnitHelper.getNamePath(elem);
		if (Strings.isNullOrEmpty(path)) {
			return null;
		}

		IMFRootElement rootElement = null;
		// Without an IMFElement as data the root stays null and is passed on as null.
		if (elem.getData() instanceof IMFElement) {
			rootElement = ((IMFElement) elem.getData()).getRootElement();
		}

		return UnitsPlugin.getUnitModel().getSubUnitTypeByNamePath(path, MFUIPlugin.getDefault()
				.getReferencedProjects(rootElement));
	}
}
