/*
 * Shows the project's output path, which is stored as an attribute on the model's root element, in
 * a text field the user cannot edit. Two links change it: a browse link opens a path dialog and a
 * clear link sets the value to empty, and both report the change through propSection.valueChanged
 * with an undo label. refresh reads the root attribute again, shortens it for display and turns
 * the clear link on only when the path is not empty. refresh uses clearLink, which is set only
 * when the link at index 1 is created, so links must be created before the first refresh.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.operations.WebProjectClipboardHandler;
import com.cyderex.ide.ui.dialogs.OutputPathDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class OutputPathPropertyItem extends AbstractMFPropertyItem {
    public static final String PROPERTY_ID = WebProjectClipboardHandler.OUTPUT_PATH_ATTRIBUTE_DESCRIPTOR.getAttributeName();

	/**
	 * Null until createImageHyperlink runs for index 1; refresh calls setEnabled on it without a
	 * null check.
	 */
	private ImageHyperlink clearLink;
	/**
	 * The key for every read and write here, so the dialog, the clear link and refresh all use the
	 * same root attribute.
	 */
	private String attrName = PROPERTY_ID;
		
    public OutputPathPropertyItem(int externalEditorsCount) {
        super(WebProjectClipboardHandler.OUTPUT_PATH_ATTRIBUTE_DESCRIPTOR.getLabel(), externalEditorsCount);
		// Fails with IllegalArgumentException for fewer than two external editors. The check
		// follows super because super must come first.
		Preconditions.checkArgument(externalEditorsCount >= 2);
    }

    // Widget creation

	@Override
    protected final Control createPropertyControl(Composite parent, MFPropertySection propSection) {
		// The field is only a display. setEnabledCtrl turns it off, and its text is replaced on
		// each refresh.
		Text pathText = propSection.getWidgetFactory().createText(parent, "");
        return pathText;
    }

    @Override
    protected void setEnabledCtrl(boolean ctrlEditable) {
    	// The ctrlEditable argument is ignored, so the text can never be typed into, whatever the
    	// caller asks.
    	super.setEnabledCtrl(false);
    }

    @Override
    protected final ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
    	// Index 1 is the clear link and index 0 the browse link. Any other index gets null, which
    	// matches the constructor's need for at least two external editors.
    	if (index == 1) {
    		clearLink = createClearHyperlink(parent, propSection);
    		clearLink.addHyperlinkListener(new HyperlinkAdapter() {
    			@Override
    			public void linkActivated(HyperlinkEvent e) {
    				// Sets an empty string. The next refresh then turns the clear link off,
    				// because the stored value equals "".
    				propSection.valueChanged(attrName, "", "Clear " + getLabelText());
    			}
    		});
    		return clearLink;
    	} else if (index == 0) {
			final ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					IMFElement model = propSection.getSingleModel();
					// With no single model there is nothing to edit, so the dialog is not opened.
					if (model == null) {
						return;
					}
					String defaultPath = null;
			        // The suggested default depends on the nature of the project that holds the
			        // root element's file. Mobile projects get the mobileapps_loc variable and all
			        // others get webapps_loc, and the ${...} placeholders are passed on
			        // unexpanded.
			        if (ProjectNatures.hasNature(MFPlugin.getDefault().getFile(model.getRootElement()).getProject(), "com.cyderex.ide.MobileNature")) {
			        	defaultPath = "${mobileapps_loc}/${project_name}";
			        } else {
			    		defaultPath = "${webapps_loc}/${project_name}";
			        }
					// The dialog opens on the value currently stored on the root element, not on
					// the selected element.
					OutputPathDialog dialog = new OutputPathDialog(editLink.getShell(), model.getRootElement().valueOf("@" + attrName), defaultPath);
					if (dialog.open() == Window.OK) {
						// Only OK commits the first result. Cancel leaves the attribute as it was.
						propSection.valueChanged(attrName, dialog.getFirstResult(), "Change " + getLabelText());
					}
				}
			});
			return editLink;
        }
        return null;
    }

    // Refresh methods

    @Override
    public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// The value is read from the root, so every element of the same project shows the same
		// path.
		String outputPath = model.getRootElement().valueOf("@" + attrName);
		String text = outputPath;
		if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
			// Runs only when the width is positive. With a width of 20, a 30-character path
			// becomes its first 17 characters followed by "...".
			text = StringUtils.abbreviate(text, WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
		}
		((Text)ctrl).setText(text);
		// Tests the full stored value, not the shortened text, so a path shortened for display
		// still counts as set.
		boolean clearEnabled = !outputPath.equals(""); 
		clearLink.setEnabled(isEnabled() && clearEnabled);
    }

}
