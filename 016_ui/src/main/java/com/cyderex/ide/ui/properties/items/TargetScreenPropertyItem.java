/*
 * Property item for a back event's target screen, stored as an id reference. The choices are every
 * Screen element below the nearest enclosing view, the jump link is enabled only while a target
 * screen is set, and the jump action opens the referenced element or shows a dialog when it cannot
 * be found.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.BackEventClipboardHandler;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.ui.actions.GoToElementByIdRefAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A property item used to the display the target screen of a back event
 * element.
 */
public class TargetScreenPropertyItem extends WebMLIdRefPropertyItem {

	/**
	 * Built once when the class loads from the generic screen image; the constructor also passes a
	 * disabled variant of it for the inactive link.
	 */
	private static final Image JUMP_IMG = WebMLElementLabelProvider.INSTANCE
			.getGenericImage(IScreen.class);

	public TargetScreenPropertyItem(final int externalEditorsCount) {
		this(BackEventClipboardHandler.TARGET_SCREEN_PROPERTY, externalEditorsCount);
	}

	/**
	 * The attribute name and label both come from the clipboard descriptor, so the chooser title
	 * and jump tooltip read "Choose <label>" and "Go to <label>".
	 */
	private TargetScreenPropertyItem(final IClipboardAttributeDescriptor clipboardAttributeDescriptor,
	    final int externalEditorsCount) {
		super(clipboardAttributeDescriptor.getAttributeName(), clipboardAttributeDescriptor.getLabel(),
		      "Choose " + clipboardAttributeDescriptor.getLabel(), 2,
		      externalEditorsCount, "Go to " + clipboardAttributeDescriptor.getLabel(), JUMP_IMG, MFImages.getDisabled(JUMP_IMG));
		// Requires more than two external editors; the check runs after the superclass constructor
		// and throws IllegalArgumentException otherwise.
		Preconditions.checkArgument(externalEditorsCount > 2);
	}

	@Override
	protected boolean computeJumpEnableState(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final Object data) {
		// With no single model the jump stays disabled; a non-null model is cast to IBackEvent.
		if (model == null) {
			return false;
		}
		if(((IBackEvent)model).getTargetScreen() != null) {
			return true;
		}
		return false;
	}

	@Override
	protected List<?> getAvailableElements(final IMFElement elem,
			final boolean multiple) {
		return doGetAvailableElements((IBackEvent) elem, multiple);
	}

	private static List<IScreen> doGetAvailableElements(
			final IBackEvent backEvent, final boolean multiple) {
		// Uses the back event's own or nearest ancestor view; the relative path ".//Screen"
		// selects Screen elements at any depth below it, and the multiple flag is not used.
		final IAppView view = (IAppView) WebModelHelper
				.getAncestorOrSelfCydeRexView(backEvent);
		return view.selectElements(".//Screen");
	}

	@Override
	protected GoToMFElementAction createAction(final IWorkbenchPart part,
			final IMFElement element) throws IllegalArgumentException,
			SecurityException, InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		return new _Action(part, element);
	}

	/**
	 * Inner action that resolves its target through the outer item's attribute name.
	 */
	private final class _Action extends GoToElementByIdRefAction {

		public _Action(final IWorkbenchPart part) {
			super(part, TargetScreenPropertyItem.this.getAttributeName());
		}

		public _Action(final IWorkbenchPart part, final IMFElement element) {
			super(part, element, TargetScreenPropertyItem.this.getAttributeName());
		}

		@Override
		protected boolean isAvailable(final IMFElement model) {
			// The jump is offered only for back events.
			return model instanceof IBackEvent;
		}

		@Override
		protected void notifyTargetElementNotFound(final IMFElement model, final String xpath) {
			// After the default handling, an information dialog reports that the screen is
			// undefined or not set correctly.
			super.notifyTargetElementNotFound(model, xpath);
			MessageDialog.openInformation(
				Workbenches.getActiveShell(), "Missing "
					+ WebMLElementLabelProvider.getGenericText(IScreen.class),
				"The " + WebMLElementLabelProvider.getGenericText(IScreen.class).toLowerCase()
					+ " is undefined or not correctly set");
		}
	}
}
