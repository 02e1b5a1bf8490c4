/*
 * A property item shows a module's domain name attribute in a text field that is never editable,
 * and changes it only through two hyperlinks. The browse link opens a dialog seeded with the
 * current value and a default computed for the project, and the clear link sets the value to an
 * empty string. Both links go through change, which builds one compound command and passes it to
 * the property section. refresh copies the value into the text field and enables the clear link
 * only when a value is set.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributeCommand;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.core.operations.WebProjectUpdateStrategy;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.dialogs.ModuleDomainNameDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class ModuleDomainNamePropertyItem extends
		AbstractMFPropertyItem {
	/**
	 * The attribute is read and written through the XPath "@" plus this name.
	 */
	private String attrName = WebProjectClipboardHandler.MODULE_DOMAIN_NAME_ATTRIBUTE_DESCRIPTOR.getAttributeName();

	/**
	 * Set only when slot 1 is created, which is why refresh checks it for null.
	 */
	private ImageHyperlink clearLink;

	public ModuleDomainNamePropertyItem(int externalEditorsCount) {
		super(WebProjectClipboardHandler.MODULE_DOMAIN_NAME_ATTRIBUTE_DESCRIPTOR.getLabel(), externalEditorsCount);
	}

	@Override
	final protected Control createPropertyControl(Composite parent,
			MFPropertySection propSection) {
		Text pathText = propSection.getWidgetFactory().createText(parent, "");
		return pathText;
	}
	
	@Override
	protected void setEnabledCtrl(boolean ctrlEditable) {
		// Always disables the control, whatever the caller asks, so the value can change only
		// through the links.
		super.setEnabledCtrl(false);
	}
	@Override
	final protected ImageHyperlink createImageHyperlink(Composite parent,
			final MFPropertySection propSection, int index) {

		// Slot 1 is the clear link, slot 0 the browse link, and any other slot gets no link.
		if(index == 1){
			clearLink = createClearHyperlink(parent, propSection);
			clearLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					change(propSection, "", "Clear " + getLabelText());
				}
			});
			return clearLink;
		}
		if (index == 0) {
			ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection
							.getSingleModel();
					if (model == null) {
						return;
					}
					IProject project = MFPlugin.getDefault().getFile(model.getRootElement()).getProject();
					ModuleDomainNameDialog dialog = new ModuleDomainNameDialog(
							editLink.getShell(),
							model.valueOf("@" + attrName),
							WebProjectUpdateStrategy.computeDefaultValue(project));

					if (dialog.open() == Window.OK) {
						// Only OK applies the dialog's first result, cast to String; cancelling
						// changes nothing.
						change(propSection, (String) dialog.getFirstResult(),
								"Change " + getLabelText());
					}
				}
			});
			return editLink;
		}
		return null;
	}
	
	/**
	 * Does nothing without a single model. Otherwise it sends the attribute change, preceded by
	 * creation of a supporting attribute when needed, as one undoable compound command.
	 */
	protected void change(MFPropertySection propSection, String newValue, String description){
		IMFElement model = propSection.getSingleModel();
		if (model == null) {
			return;
		}
		CompoundCommand command = new CompoundCommand();
		String oldValue = model.valueOf("@" + attrName);

		EditPartViewer editPartViewer = propSection.getEditPartViewer();

		// The extra attribute is considered only when going from empty to non-empty, and only when
		// no element with that id exists yet.
		if (Strings.isNullOrEmpty(oldValue) && !Strings.isNullOrEmpty(newValue)) {
			MFElement attribute = (MFElement) model.getElementById("modelElementDomainName");
			if (attribute == null) {
				// Declining the confirmation aborts the whole change, so not even the attribute
				// value is set.
				if (!
				MessageDialog
						.openConfirm(
								Workbenches.getActiveShell(),
								"Confirm",
								"By setting an explicit model element domain name a new unmapped attribute will be added to the predefined ModelElement class. Continue?")) {
					return;
				}
				IMFElement moduleEntity = model
						.getElementById("ModelElement");
				// Fails with NullPointerException if the model has no element with the id
				// "ModelElement".
				Preconditions.checkNotNull(moduleEntity);
				attribute = (MFElement) MFRegistry
						.getModelFactory(model.getModelId())
						.createElement(IAttribute.class);
				attribute.setAttribute("id", "modelElementDomainName");
				attribute.setAttribute("name", "modelElementDomainName");
				attribute.setAttribute("type", "string");
				final IMFElement newElement = attribute;
				// Execute adds the new attribute under the ModelElement element and undo deletes
				// it again, each ending its operation session.
				command
						.add(new AbstractMFCommand(model) {
							public void execute() {
								addChild(newElement, moduleEntity, null);
								endOperationSession();
							};

							@Override
							public void undo() {
								delete(newElement);
								endOperationSession();
							}
						});
			}
		}
		// Added after the creation step, so the compound command runs the attribute creation
		// before the value is set.
		command.add(new SetAttributeCommand(model, attrName,
				newValue, model.getModelId(), editPartViewer));
		propSection.valueChanged(attrName, command, description);
	}
	@Override
	public void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, Object data) {
		String outputPath = model
				.valueOf("@" + attrName);
		String displayValue = outputPath;
		// Abbreviation applies only when the configured width is positive; the clear-link check
		// below still uses the full value.
		if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			displayValue = StringUtils.abbreviate(displayValue,WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}

		((Text) ctrl).setText(displayValue);
		if (clearLink != null) {
			boolean clearEnabled = !outputPath.equals("");
			clearLink.setEnabled(isEnabled() && clearEnabled);
		}
	}

}
