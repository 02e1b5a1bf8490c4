/*
 * Static helpers for plugin component figures. One picks the figure type from an operation flag.
 * The other builds an XPath predicate from the first selection-expression property with a
 * non-blank attributeName on a conditional sub type of the component's top type. The XPath helper
 * returns an empty string whenever nothing matches or anything fails.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.IMFFigureBuilderContext;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.ISubComponentType;

import org.apache.commons.lang.StringUtils;

public final class UnitFigureFactory {

	private UnitFigureFactory() {
	}

	public static IPluginComponentFigure createFigure(IMFFigureBuilderContext context, boolean isOperation) {
		// A new figure is returned on each call: an operation figure when isOperation is true,
		// otherwise a view component figure.
		if (isOperation) {
			return new OperationFigure();
		} else {
			return new ViewComponentFigure();
		}
	}

	final static String getTitleFontXPath(IPluginComponent<?> pluginComponent,
			ComponentsProjectType componentsProjectType) {
		try {
			if (pluginComponent != null) {
				// A top type that is not an IComponentType raises ClassCastException, which the
				// catch below logs.
				IComponentType type = (IComponentType) UnitHelper.getTopPluginType(pluginComponent,
						componentsProjectType);
				if (type != null) {
					for (ISubComponentType subType : type.getSubPluginTypes()) {
						if (subType instanceof IConditionalExpression) {
							for (IComponentProperty prop : subType
									.getProperties(IComponentProperty.Type.SELECTION_EXPRESSION)) {
								String attributeName = prop.get("attributeName");
								if (!StringUtils.isBlank(attributeName)) {
									// For example, sub type "row" with attributeName "bold" gives
									// "row[string(@bold) != '']".
									return new StringBuilder().append(subType.getElementName()).append("[string(@")//
											.append(attributeName).append(") != ''").append("]")//
											.toString();
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure is logged against the plugin bundle, and the method falls through to the
			// empty result.
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		return "";
	}

}
