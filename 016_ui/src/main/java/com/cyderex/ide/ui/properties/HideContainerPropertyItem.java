/*
 * Shows the gr:hide setting of a diagram element as an inverted "Show" checkbox. Its state comes
 * from the hidden state that the active graph editor's AlphaFigureManager reports, looked up by
 * the element's id. computeSelectFlag and getSingleState produce the checkbox value for one
 * element, while computeEnableState decides whether editing is allowed by checking the parents of
 * the selected elements. Each helper fetches the manager again on every call and falls back to
 * false when it cannot be obtained.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

public final class HideContainerPropertyItem extends NewBooleanPropertyItem {

	public HideContainerPropertyItem(int externalEditorsCount) {
		super("gr:hide", "Show", externalEditorsCount); //$NON-NLS-1$//$NON-NLS-2$
	}

	protected boolean isNegative() {
		return true;
	}

	/**
	 * Returns false when no manager is available, or when any selected element's parent reports a
	 * hidden state other than NO_HIDDEN. An empty list returns true. If a lookup throws partway
	 * through the loop, the error is logged and true is returned.
	 */
	static final boolean computeEnableState(List<IMFElement> models, IMFElement model, IMFElement optionalParent) {
		AlphaFigureManager alphaFigureManager = null;
		try {
			// Any throwable here, including a NullPointerException when no graph editor is active,
			// is swallowed and leaves the manager null.
			alphaFigureManager = MFUIPlugin.getActiveGraphEditor().getAlphaFigureManager();
		} catch (Throwable e) {
		}
		if (alphaFigureManager == null) {
			return false;
		}
		/*
		 * Solo se tutti gli elementi selezionati hanno extra hidden disabled
		 * abilito l'editing.
		 */
		try {
			for (IMFElement elem : models) {
				AlphaFigureManager.HiddenState hs = mustBeHidden(alphaFigureManager, elem.getParentElement());
				if (hs != AlphaFigureManager.HiddenState.NO_HIDDEN) {
					return false;
				}
			}
		} catch(Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		return true;
	}

	/**
	 * True when the element reports a hidden state, false for NO_HIDDEN. A missing editor or any
	 * thrown error yields false.
	 */
	private static final boolean computeSelectFlag(IMFElement model) {
		AlphaFigureManager alphaFigureManager = null;
		try {
			alphaFigureManager = MFUIPlugin.getActiveGraphEditor().getAlphaFigureManager();
		} catch (Throwable e) {
		}
		if (alphaFigureManager == null) {
			return false;
		}
		boolean b = false;
		try {
			AlphaFigureManager.HiddenState hiddenState = mustBeHidden(alphaFigureManager, model);
			b = (hiddenState != AlphaFigureManager.HiddenState.NO_HIDDEN);
		} catch(Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			b = false;
		}
		return b;
	}

	@Override
	protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model,
			Object data) {
		boolean b = computeSelectFlag(model);
		// For example, NO_HIDDEN gives a flag of false, which is negated here and shown as
		// CHECKED.
		if (this.isNegative()) {
			b = !b;
		}
		if (b) {
			return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.CHECKED;
		}
		return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNCHECKED;
	}

	private static final AlphaFigureManager.HiddenState mustBeHidden(AlphaFigureManager alphaFigureManager, IMFElement element) {
		String elementId = alphaFigureManager.getElementId(element);
		return alphaFigureManager.mustBeHidden(elementId);
	}
}
