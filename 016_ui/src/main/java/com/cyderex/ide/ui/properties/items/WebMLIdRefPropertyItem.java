/*
 * Base for id-ref property items that render references through WebMLElementLabelProvider and can
 * validate them. refresh is final: it runs the base refresh, sets the text from
 * computeIdRefsAsText, applies an optional validator's verdict as error status and foreground
 * color, reapplies enablement, and calls notifyRefreshed last as the subclass hook. fill preloads
 * the reference of a new element when exactly one candidate is available. A validator is attached
 * through setPropertyValidator; without one, refresh leaves the error status and colors alone.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * A property item for web-ml idrefs.
 */
public abstract class WebMLIdRefPropertyItem extends IdRefsPropertyItem {

	/**
	 * Null until setPropertyValidator is called; while null, refresh does no validation.
	 */
	private IPropertyValidator validator;
	
	public WebMLIdRefPropertyItem(String attrName, String labelText,
			String descriptionDialog, boolean enableClearLink,
			int externalEditorsCount) {
		super(attrName, labelText, descriptionDialog, enableClearLink,
				externalEditorsCount);
	}

	public WebMLIdRefPropertyItem(String attrName, String labelText,
			String descriptionDialog, int clearLinkIndex,
			int externalEditorsCount, String jumperBtnToolTip,
			Image jumperBtnImg, Image jumperBtnDisImg) {
		super(attrName, labelText, descriptionDialog, clearLinkIndex,
				externalEditorsCount, jumperBtnToolTip, jumperBtnImg,
				jumperBtnDisImg);
	}

	public WebMLIdRefPropertyItem(String attrName, String labelText,
			String descriptionDialog, int clearLinkIndex,
			int externalEditorsCount) {
		super(attrName, labelText, descriptionDialog, clearLinkIndex,
				externalEditorsCount);
	}

	/**
	 * Builds the help id from the runtime class, e.g. VariableComponentPropertyItem gets
	 * "com.cyderex.ide.ui.VariableComponentPropertyItemDialog".
	 */
	protected String getHelpContextId() {
		return "com.cyderex.ide.ui." + getClass().getSimpleName() + "Dialog";
	}

	/**
	 * Overridable source of the displayed text; refresh calls it after the base refresh.
	 */
	protected String computeIdRefsAsText(IMFElement model) {
		return WebMLElementLabelProvider.getIdRefsAttributeAsStaticText(model,
				getAttributeName());
	}

	@Override
	public final void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		super.refresh(models, model, commonParent, data);
		setText(computeIdRefsAsText(model));
		if (validator != null) {
			// The validator gets the raw attribute value; a null model yields a null error, which
			// counts as valid.
			String error = model == null ? null : validator.validate(models, model, model.valueOf("@"+getAttributeName()));
			// isBlank also treats an error of only whitespace as no error, giving black text and a
			// cleared status.
			if (!StringUtils.isBlank(error)) {
				setErrorStatus(error);
				ctrl.setForeground(JFaceColors.getErrorText(ctrl.getDisplay()));
			} else {
				setErrorStatus(null);
				ctrl.setForeground(ctrl.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			}
		}
		// Reapplies the current enablement after the text and color changes made above.
		setEnabled(isEnabled());
		notifyRefreshed(models, model, commonParent, data);
	}
	
	/**
	 * Empty hook, called last in refresh so subclasses see the finished text and status.
	 */
	protected void notifyRefreshed(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
	}

	protected IBaseLabelProvider getDialogLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}

	/**
	 * Returns the available model elements to choose from in the "browse"
	 * dialog.
	 * <p>
	 * Default implementation returns <code>null</code>, meaning that all
	 * model elements are available for referencing.
	 */
	protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
		return null;
	}

	public boolean enableDialogMultiSelection(IMFElement elem) {
		return false;
	}

	/**
	 * Whether the item has a jump link, i.e. it was given a jump image.
	 */
	protected final boolean hasJumpHyperLink() {
		// A negative jump index means the item has no jump link.
		return getJumpIndex() >= 0;
	}

	/**
	 * Preloads the reference of a new element (plug-in property items that fill new components):
	 * a value already set is kept, and only a single available element is written, by its "@id".
	 */
	public void fill(IMFElement element) {
		String attrName = getAttributeName();
		if (!Strings.isNullOrEmpty(element.valueOf("@" + attrName))) {
			return;
		}
		List<?> availableElements = getAvailableElements(element, enableDialogMultiSelection(element));
		// Nothing is written for no list or for zero or several candidates; e.g. two matching
		// components leave the attribute empty.
		if (availableElements == null || availableElements.size() != 1) {
			return;
		}
		String value = ((IMFElement) availableElements.get(0)).valueOf("@id");
		// A sole candidate without an "@id" throws IllegalArgumentException instead of writing an
		// empty reference.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
		((MFElement) element).setAttribute(attrName, value);
	}

	/**
	 * Passing null removes validation, but a previously set error status stays until something
	 * else clears it.
	 */
	public final void setPropertyValidator(IPropertyValidator validator) {
		this.validator = validator;
	}
	

	protected final IMFElementLabelProvider getMFElementLabelProvider() {
		return WebMLElementLabelProvider.INSTANCE;
	}
}
