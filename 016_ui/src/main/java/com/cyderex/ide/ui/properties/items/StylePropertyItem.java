/*
 * Shows a style choice as a read-only combo in a property section and writes the chosen value back
 * through that section. setItems stores a value array that matches the combo labels by position,
 * then shows the current value, the inherited value or a placeholder, with a matching colour and
 * error status. The selection listener turns a combo index into a stored value; the "Others..."
 * value first opens a chooser and includes the chosen style project in the web project. The
 * hyperlink at index 0 opens the layout configuration of the style named in the combo. setItems
 * must run before any selection, because the listener reads the array it stores.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditorInput;
import com.cyderex.ide.styles.ui.viewers.StylesLabelProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.OtherLayoutItemChooser;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.ide.IDE;

public final class StylePropertyItem extends AbstractMFPropertyItem {

	/**
	 * Attribute key passed to propSection.valueChanged when a new style is picked.
	 */
	private String id;
	/**
	 * Values matched to the combo labels by position, so the selection index of a label picks its
	 * value; set only by setItems.
	 */
	private String[] values;

	public StylePropertyItem(final String id, final String labelText, final int externalEditorsCount) {
		super(labelText, externalEditorsCount);
		this.id = id;
	}

	@Override
	@Deprecated
	public void refresh(final List<IMFElement> models, final IMFElement model, final IMFElement commonParent, final Object data) {
		// Nothing to do here!
	}

	public void setItems(final String[] comboValues, final String[] comboLabels, String currentValue, String inheritedValue) {
		// True only when both inputs are null. An empty current value with a null inherited value
		// still ends in "<Undefined>", not "<Different Values>".
		final boolean hasDifferentValues =
			currentValue == null && inheritedValue == null;
		// Nulls become empty strings so the equals checks below never see null.
		currentValue = StringUtils.defaultString(currentValue);
		inheritedValue = StringUtils.defaultString(inheritedValue);
		this.values = comboValues;
		final CCombo2 combo = (CCombo2) ctrl;
		combo.setItems(comboLabels);
		String errMsg = null;
		// An explicit value takes precedence over an inherited one.
		if(!currentValue.equals("")) {
			combo.setText(currentValue);
			int index = ArrayUtils.indexOf(comboValues, currentValue);
			// A value missing from comboValues is still shown, but in the error colour and with
			// the status "Style not found".
			if(index == -1) {
				combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
				errMsg = "Style not found";
			} else {
				combo.setTextForeground(combo.getForeground());
			}
		} else if(!inheritedValue.equals("")) {
			// The inherited text is shown with a trailing space; openLayoutXML trims the combo
			// text, so the style lookup still gets the bare name.
			combo.setText(inheritedValue + ' ');
			int index = ArrayUtils.indexOf(comboValues, inheritedValue);
			if(index == -1) {
				// When the inherited style is unknown, the text is reset without the trailing
				// space and shown in the inherited-error colour.
				combo.setText(inheritedValue);
				combo.setTextForeground(ComboPropertyItem.INHERITED_ERROR_COLOR);
				errMsg = "Inherited style not found";
			} else {
				combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			}
		} else {
			// Reached when both values are empty after normalisation; errMsg stays null here.
			combo.setText(hasDifferentValues ? "<Different Values>" : "<Undefined>");
			combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		}
		// errMsg is null unless a current or inherited style was not found among the values.
		setErrorStatus(errMsg);
	}

	@Override
	protected ImageHyperlink createImageHyperlink(final Composite parent, final MFPropertySection propSection, final int index) {
		// Only index 0 gets a link; every other index returns null.
		switch(index) {
		case 0:
			ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);
			editLink.setToolTipText("Open Style");
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
					@Override
					public void linkActivated(final HyperlinkEvent e) {
						try {
							// The style nature comes from the project that holds the file of the
							// single selected model's root element. Any failure on this path, a
							// missing model included, is caught and logged.
							final String styleNatureId =
								CydeRexNatures.getSupportedStyleProjectNature(
										MFPlugin.getDefault().getFile(propSection.getSingleModel().getRootElement()).getProject());
							openLayoutXML(styleNatureId);
						} catch (final Exception exception) {
							Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
						}
					}
				});
			return editLink;
		}
		return null;
	}

	private final void openLayoutXML(final String styleNatureId) {
		try {
			CCombo2 combo = (CCombo2) ctrl;
			// Trimming removes the trailing space that setItems adds to inherited values.
			String text = combo.getText().trim();
			openLayoutXML(text, styleNatureId);
		} catch (final Throwable e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
	}

	private static final void openLayoutXML(final String styleName, final String styleNatureId) {
		// The style project is looked up by name and nature; if none is found, nothing is opened
		// and nothing is reported.
		IStyleProject styleProject = StylesPlugin.getStyleModel().getStyleProject(styleName, styleNatureId, null);
		if(styleProject != null) {
			try {
				// A workspace style project opens its Layout.xml at the project root in the
				// default editor; otherwise the style project is wrapped in an editor input and
				// opened with the layout configuration editor id.
				if (styleProject.isWorkspaceProject()) {
					IFile file = styleProject.getProject().getFile("Layout.xml");
					IDE.openEditor(Workbenches.getActivePage(), file);
				} else {
					IDE.openEditor(
						Workbenches.getActivePage(),
						new LayoutConfigurationEditorInput(styleProject),
						LayoutConfigurationEditor.class.getName());
				}
			} catch (PartInitException e) {
				Logs.logError(
					e,
					"Unable to open the layout configuration editor for the style: " + styleProject.getName(),
					StylesPlugin.getDefault().getBundle());
			}
		}
	}

	@Override
	protected Control createPropertyControl(final Composite parent,
			final MFPropertySection propSection) {
		// Read-only, so the user can only pick one of the labels set by setItems.
		final CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY, propSection.getWidgetFactory());
		SelectionListener comboListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				int index = combo.getSelectionIndex();
				// The selection index is -1 when nothing is selected, and the bound check also
				// guards against an index beyond the stored values.
				if(index >= 0 && index < values.length) {
					String chosenValue = null;
					chosenValue = values[index];
					// "Others..." is a marker entry in the values array, not a real style; it
					// opens a chooser for styles that are not listed.
					if("Others...".equals(chosenValue)) {
						IWebProject webProject =
								(IWebProject) propSection.getSingleModel().getRootElement();
						OtherLayoutItemChooser.LayoutItemInfo info =
								OtherLayoutItemChooser.chooseStyle(webProject, getLabelText());
						// A cancelled chooser yields null; the section is then refreshed so the
						// combo shows the stored value again instead of "Others...".
						if(info == null) {
							chosenValue = null;
						} else {
							chosenValue = info.chosenValue;
							// Fails with IllegalStateException if the chooser returns an empty
							// value.
							Preconditions.checkState(!Strings.isNullOrEmpty(chosenValue));
							IStyleProject styleProject = info.styleProject;
							// The style project is included in the web project before the value is
							// written.
							OtherLayoutItemChooser.includeStyleProject(styleProject, webProject);
						}
					}
					if(chosenValue != null) {
						propSection.valueChanged(
							id, chosenValue, "Change " + getLabelText());
					} else {
						propSection.refresh();
					}
				}
			}
		};
		combo.addSelectionListener(comboListener);
		return combo;
	}

	/**
	 * Label provider that shows style projects with the style project image and delegates every
	 * other element, and all text, to StylesLabelProvider.
	 */
	public class StyleProjectLabelProvider extends StylesLabelProvider {

		@Override
		public String getText(final Object element) {
			return super.getText(element);
		}

		@Override
		public Image getImage(final Object element) {
			if (element instanceof IStyleProject) {
				return StylesImages.get(StylesImages.Key.STYLE_PROJECT);
			}
			return super.getImage(element);
		}
	};
}
