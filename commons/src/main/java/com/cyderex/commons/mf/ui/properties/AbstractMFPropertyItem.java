package com.cyderex.commons.mf.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory.PropertyHyperlink;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A row of a property section: a label, the property control and externalEditorsCount slots for
 * external editors (image hyperlinks such as browse, edit or clear) created by
 * {@link #createImageHyperlink(Composite, MFPropertySection, int)}. All rows of a section use
 * the same number of slots, so their columns line up.
 */
public abstract class AbstractMFPropertyItem implements IPropertyItem {

	private String labelText;

	protected final int externalEditorsCount;

	/** The property control made by {@link #createPropertyControl(Composite, MFPropertySection)}. */
	protected Control ctrl;

	protected Label label;

	protected ImageHyperlink[] hyperlinks;

	protected MFPropertySection propSection;

	private IPropertyValidator propertyValidator;

	private String errorStatus;

	private boolean enabled = true;

	private boolean editable = true;

	private String description;

	protected AbstractMFPropertyItem(String labelText, int externalEditorsCount) {
		this.labelText = labelText;
		this.externalEditorsCount = Math.max(0, externalEditorsCount);
	}

	@Override
	public String getLabelText() {
		return labelText;
	}

	protected void setLabelText(String labelText) {
		this.labelText = labelText;
		if (label != null && !label.isDisposed()) {
			label.setText(labelText == null ? "" : labelText + ":");
		}
	}

	/** Changes the label shown. */
	public void setLabel(String labelText) {
		setLabelText(labelText);
	}

	/**
	 * The id under which the item reports its changes to the section ({@link
	 * MFPropertySection#valueChanged}): the label text unless the item is bound to an attribute.
	 */
	public String getPropertyId() {
		return labelText;
	}

	/** The number of columns of a row with externalEditorsCount slots. */
	public static int getColumnsCount(int externalEditorsCount) {
		return 2 + externalEditorsCount;
	}

	@Override
	public void createControls(Composite parent, MFPropertySection propSection) {
		this.propSection = propSection;
		propSection.registerItem(this);
		if (parent.getLayout() instanceof GridLayout) {
			GridLayout layout = (GridLayout) parent.getLayout();
			layout.numColumns = Math.max(layout.numColumns, getColumnsCount(externalEditorsCount));
		}
		label = createLabel(parent, propSection);
		ctrl = createPropertyControl(parent, propSection);
		if (ctrl != null && ctrl.getLayoutData() == null) {
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = 150;
			ctrl.setLayoutData(data);
		}
		hyperlinks = new ImageHyperlink[externalEditorsCount];
		for (int i = 0; i < externalEditorsCount; i++) {
			ImageHyperlink link = createImageHyperlink(parent, propSection, i);
			if (link == null) {
				Label filler = propSection.getWidgetFactory().createLabel(parent, "");
				GridData data = new GridData(SWT.CENTER, SWT.CENTER, false, false);
				data.widthHint = 16;
				filler.setLayoutData(data);
			} else {
				if (link.getLayoutData() == null) {
					link.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
				}
				hyperlinks[i] = link;
			}
		}
		applyEnabledState();
	}

	protected Label createLabel(Composite parent, MFPropertySection propSection) {
		Label l = propSection.getWidgetFactory().createLabel(parent, labelText == null ? "" : labelText + ":");
		l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		return l;
	}

	/** Creates the control showing and editing the property. */
	protected abstract Control createPropertyControl(Composite parent, MFPropertySection propSection);

	/** Creates the external editor of slot index, or null to leave it empty. */
	protected ImageHyperlink createImageHyperlink(Composite parent, MFPropertySection propSection, int index) {
		return null;
	}

	protected final PropertyHyperlink createHyperlink(Composite parent, MFPropertySection propSection, Image image,
			Image disabledImage, String toolTip) {
		TabbedPropertySheetWidgetFactory factory = propSection.getWidgetFactory();
		PropertyHyperlink link = factory.createPropertyHyperlink(parent, SWT.NONE);
		link.setCurrentImageOk(image);
		link.setCurrentImageKo(disabledImage);
		link.setImage(image);
		link.setToolTipText(toolTip);
		return link;
	}

	/** A link showing image (disabledImage when disabled) with text as tooltip. */
	protected ImageHyperlink createImageHyperlink(Composite parent, MFPropertySection propSection, String text,
			Image image, Image disabledImage) {
		return createHyperlink(parent, propSection, image, disabledImage, text);
	}

	protected ImageHyperlink createSortHyperlink(Composite parent, MFPropertySection propSection) {
		PropertyHyperlink link = createHyperlink(parent, propSection, null, null, "Sort " + labelText);
		link.setText("Sort");
		return link;
	}

	protected ImageHyperlink createEditHyperlink(Composite parent, MFPropertySection propSection) {
		return createHyperlink(parent, propSection, MFImages.EDIT.get(), MFImages.EDIT.getDisabled(),
				"Edit " + labelText);
	}

	protected ImageHyperlink createBrowseHyperlink(Composite parent, MFPropertySection propSection) {
		return createHyperlink(parent, propSection, MFImages.BROWSE.get(), MFImages.BROWSE.getDisabled(),
				"Browse " + labelText);
	}

	protected ImageHyperlink createSelectHyperlink(Composite parent, MFPropertySection propSection) {
		return createHyperlink(parent, propSection, MFImages.BROWSE.get(), MFImages.BROWSE.getDisabled(),
				"Select " + labelText);
	}

	protected ImageHyperlink createClearHyperlink(Composite parent, MFPropertySection propSection) {
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		return createHyperlink(parent, propSection, images.getImage(ISharedImages.IMG_ETOOL_CLEAR),
				images.getImage(ISharedImages.IMG_ETOOL_CLEAR_DISABLED), "Clear " + labelText);
	}

	/** Sets the image of the slot's hyperlink, for both states. */
	protected void setHyperlinkImage(int index, Image image) {
		if (hyperlinks == null || index < 0 || index >= hyperlinks.length || hyperlinks[index] == null) {
			return;
		}
		ImageHyperlink link = hyperlinks[index];
		if (link instanceof PropertyHyperlink) {
			((PropertyHyperlink) link).setCurrentImageOk(image);
			((PropertyHyperlink) link).setCurrentImageKo(MFImages.getDisabled(image));
		}
		link.setImage(image);
	}

	protected ImageHyperlink getHyperlink(int index) {
		return hyperlinks == null || index < 0 || index >= hyperlinks.length ? null : hyperlinks[index];
	}

	public Control getControl() {
		return ctrl;
	}

	public MFPropertySection getPropertySection() {
		return propSection;
	}

	@Override
	public abstract void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data);

	/** Runs before a refresh of the item's value; the default does nothing. */
	protected void handlePreRefresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			Object data) {
	}

	/** Runs after a refresh of the item's value; the default does nothing. */
	protected void handlePostRefresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			Object data) {
	}

	/** Runs once the item's value has been refreshed; the default does nothing. */
	protected void notifyRefreshed(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
	}

	public void setPropertyValidator(IPropertyValidator propertyValidator) {
		this.propertyValidator = propertyValidator;
	}

	public IPropertyValidator getPropertyValidator() {
		return propertyValidator;
	}

	/**
	 * Validates value with the item's validator, shows the result as error status and returns
	 * the error (null when valid).
	 */
	protected String validate(Object value) {
		String error = null;
		if (propertyValidator != null && propSection != null) {
			error = propertyValidator.validate(propSection.getModels(), propSection.getSingleModel(), value);
		}
		setErrorStatus(error);
		return error;
	}

	/** Shows an error next to the property (a null message clears it). */
	public void setErrorStatus(String message) {
		this.errorStatus = message;
		if (ctrl != null && !ctrl.isDisposed()) {
			ctrl.setToolTipText(message);
			ctrl.setForeground(message == null ? null : ctrl.getDisplay().getSystemColor(SWT.COLOR_RED));
		}
		if (label != null && !label.isDisposed()) {
			label.setToolTipText(message != null ? message : description);
		}
	}

	public String getErrorStatus() {
		return errorStatus;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		applyEnabledState();
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
		applyEnabledState();
	}

	public boolean isEditable() {
		return editable;
	}

	/** A read-only item shows its value but cannot change it. */
	public void setReadOnly(boolean readOnly) {
		setEditable(!readOnly);
	}

	private void applyEnabledState() {
		boolean on = enabled && editable;
		setEnabledCtrl(on);
		setEnabledBtns(on);
	}

	/** Enables the property control. */
	protected void setEnabledCtrl(boolean ctrlEditable) {
		if (ctrl != null && !ctrl.isDisposed()) {
			ctrl.setEnabled(ctrlEditable);
		}
	}

	/** Enables the external editors. */
	protected void setEnabledBtns(boolean enabled) {
		if (hyperlinks == null) {
			return;
		}
		for (ImageHyperlink link : hyperlinks) {
			if (link != null && !link.isDisposed()) {
				link.setEnabled(enabled);
			}
		}
	}

	/** The help context of the item; none by default. */
	protected String getHelpContextId() {
		return null;
	}

	/** Sets the label tooltip from the section's description provider. */
	void updateDescription(MFPropertySection section, List<IMFElement> models) {
		MFPropertyItemDescriptionProvider provider = section.getPropertyItemDescriptionProvider();
		if (provider == null || label == null || label.isDisposed() || models.isEmpty()) {
			return;
		}
		description = provider.getDescription(models.get(0), section.getPropertyCategory(), labelText);
		if (errorStatus == null) {
			label.setToolTipText(description);
		}
	}
}
