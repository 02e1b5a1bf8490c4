/*
 * Static helpers for unit figures: they test whether any sub-unit has an Ajax feature switched on,
 * choose an italic or base title font, and find the components project type behind a graphical
 * viewer. The font and project-type lookups catch their failures, log them to the UI plugin's
 * bundle, and fall back to the base font or null.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.startup.commons.FontHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Font;

final class UnitFigureHelper {

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private UnitFigureHelper() {
		super();
	}

	/**
	 * Stops at the first sub-unit where both the type allows an Ajax feature and the matching
	 * attribute is exactly "true". A null unit type or an empty sub-unit list gives false.
	 */
	static boolean isAjaxEnabledOnSubUnits(IPluginComponent<?> unit,
			ITopPluginType unitType) {
		if (unitType == null)
			return false;
		for (ISubUnit subUnit : unit.getSubUnitList()) {
			ISubComponentType subUnitType = UnitHelper
					.getSubComponentType(subUnit, unitType.getPluginModel()
							.getType());
			// Sub-units whose type cannot be resolved are skipped rather than failing the check.
			if (subUnitType != null) {
				if (subUnitType.isEnableAjaxAutocomplete()
						&& "true".equals(subUnit.valueOf("@ajaxAutocompleteEnabled"))) { //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
				if (subUnitType.isEnableAjaxEvents()
						&& "true".equals(subUnit.valueOf("@ajaxEventEnabled"))) { //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
				if (subUnitType.isEnableAjaxUpload()
						&& "true".equals(subUnit.valueOf("@ajaxUploadEnabled"))) { //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
			}
		}
		return false;
	}

	// Italic when a conditional sub-element has one of its selection attributes set
	static final Font getTitleFont(IMFElement model, ComponentsProjectType componentsProjectType) {
		// Any Throwable, including a bad query built below, is logged and ends in the base font.
		try {
			if (model != null) {
				ITopPluginType<?, ?, ?> unitType = UnitHelper.getTopPluginType(model, componentsProjectType);
				if (unitType != null) {
					for (ISubPluginType<?, ?, ?, ?> subUnitType : unitType
							.getSubPluginTypes()) {
						if (subUnitType instanceof IConditionalExpression) {
							for (IPluginProperty prop : subUnitType
									.getProperties(IComponentProperty.Type.SELECTION_EXPRESSION)) {
								String attributeName = prop
										.get("attributeName"); //$NON-NLS-1$
								if (!StringUtils.isBlank(attributeName)) {
									IMFElement subUnit;
									// For element name "x" and attribute "cond", the query is
									// "x[string(@cond) != '']", which matches a child whose
									// attribute is present and non-empty.
									subUnit = model.selectSingleElement(subUnitType
											.getElementName()
											+ "[string(@" + attributeName + ") != '']");
									if (subUnit != null) {
										return FontHelper.ITALIC_FONT;
									}
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			Logs.logError(e, e.getMessage(), WRUIPlugin.getDefault().getBundle());
		}
		return FontHelper.BASE_FONT;
	}

	@Nullable
	public static ComponentsProjectType getComponentsProjectTypeFromViewer(MFScrollingGraphicalViewer editPartViewer) {
    	try {
			// A null anywhere in this viewer-to-file chain throws, is caught below, and yields
			// null.
			IProject project = editPartViewer.getGraphEditor().getMultiEditor().getModelFile().getProject();
			ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
			// An unsupported project throws here, so callers get null after logging, never a null
			// type.
			return Preconditions.checkNotNull(componentsProjectType);
		} catch (Exception exception) {
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return null;
		}
    }
}
