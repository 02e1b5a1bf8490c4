/*
 * Combo-based property item for choosing one style page of a given IStylePage.Type; the value is
 * written under the property id "layout:" plus the type's attribute name. A caller fills the
 * read-only combo through setItems with parallel value and label arrays, the element's own value
 * and the inherited value. The combo then shows the own value, the inherited value in gray, or a
 * placeholder, and a page that cannot be found is reported as an error status. Selecting an entry
 * writes its value, and "Others..." delegates to a chooser that also includes the chosen style
 * project. The second hyperlink opens the page named in the combo in the style page editor.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.editors.StylePageEditor;
import com.cyderex.ide.ui.dialogs.OtherLayoutItemChooser;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class StylePagePropertyItem extends AbstractMFPropertyItem {
	
	/**
	 * Property id passed to valueChanged when a selection is written.
	 */
	private String id;

	public final IStylePage.Type type;
	
	/**
	 * Values parallel to the combo labels, so a selection index maps straight into this array; set
	 * only by setItems.
	 */
	private String[] values;

	public StylePagePropertyItem(IStylePage.Type type, int externalEditorsCount) {
		super(new StringBuilder(type.label).append(" Style Page").toString(), externalEditorsCount);
		this.id = "layout:"+type.attributeName;
		this.type = type;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#refresh(java.util.List,
	 *      com.cyderex.commons.mf.IMFElement,
	 *      com.cyderex.commons.mf.IMFElement, java.lang.Object)
	 */
	@Override
	@Deprecated
	public void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
	}

	public void setItems(String[] values, String[] labels, String value, String inheritedValue) {
		// Both values null means the selection has differing values and shows "<Different
		// Values>". For example, a value of "" with a null inherited value shows "<Undefined>"
		// instead.
		boolean hasDifferentValues = value == null && inheritedValue == null;
		// After defaulting, null and empty strings take the same branches below.
		value = StringUtils.defaultString(value);
		inheritedValue = StringUtils.defaultString(inheritedValue);
		this.values = values;
		CCombo2 combo = (CCombo2) ctrl;
		combo.setItems(labels);
		String errMsg = null;
		if (!value.equals("")) {
			combo.setText(value);
			// The own value is shown even when it is not among the values, but then it is drawn in
			// the error color with an error message.
			int index = ArrayUtils.indexOf(values, value);
			if (index == -1) {
				combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
				errMsg = new StringBuilder(type.label).append(" style page not found").toString();
			} else {
				combo.setTextForeground(combo.getForeground());
			}
		} else if (!inheritedValue.equals("")) {
			// When the inherited page is found, the shown text keeps this trailing space.
			// openStylePage trims the combo text before the lookup.
			combo.setText(new StringBuilder(inheritedValue).append(' ').toString());
			int index = ArrayUtils.indexOf(values, inheritedValue);
			if (index == -1) {
				// A missing inherited page is shown without the extra space, in the inherited
				// error color.
				combo.setText(inheritedValue);
				combo.setTextForeground(ComboPropertyItem.INHERITED_ERROR_COLOR);
				errMsg = new StringBuilder("Inherited ").append(WordUtils.uncapitalize(type.label)).append(" style page not found").toString();
			} else {
				// Dark gray marks an inherited value that was found, unlike an own value.
				combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			}
		} else {
			combo.setText(hasDifferentValues ? "<Different Values>" : "<Undefined>");
			combo.setTextForeground(combo.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		}
		// Passes null when no problem was found.
		setErrorStatus(errMsg);
	}
	
	/**
	 * Looks the page up by the trimmed combo text, the type, the style nature supported by the
	 * model's project and the referenced projects; it does nothing without a single model or a
	 * matching page.
	 */
	private void openStylePage(MFPropertySection propSection) {
		IMFElement model = propSection.getSingleModel();
		if (model == null) {
			return;
		}
		CCombo2 combo = ((CCombo2) ctrl);
		IMFRootElement rootElement = model.getRootElement();
		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(rootElement);
		String styleNatureId = CydeRexNatures.getSupportedStyleProjectNature(MFPlugin.getDefault().getFile(rootElement).getProject());
		IStylePage stylePage = StylesPlugin.getStyleModel().getStylePage(combo.getText().trim(), type, styleNatureId, referencedProjects);
		if (stylePage != null) {
			StylePageEditor.openStylePage(stylePage);
		}
	}

	/**
	 * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#createImageHyperlink(org.eclipse.swt.widgets.Composite,
	 *      com.cyderex.commons.mf.ui.properties.MFPropertySection, int)
	 */
	@Override
	protected ImageHyperlink createImageHyperlink(Composite parent, final MFPropertySection propSection, int index) {
		// Only slot 1 gets the Show/Edit link; every other index returns null.
		if (index == 1) {
			ImageHyperlink editLink = createImageHyperlink(parent, propSection, "Show/Edit", MFImages.get(MFImages.Key.EDIT), null);
			editLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					openStylePage(propSection);
				}
			});
			return editLink;
		}
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#createPropertyControl(org.eclipse.swt.widgets.Composite,
	 *      com.cyderex.commons.mf.ui.properties.MFPropertySection)
	 */
	@Override
	protected Control createPropertyControl(Composite parent, final MFPropertySection propSection) {
		final CCombo2 combo = CCombo2.createFormCCombo2(parent, SWT.READ_ONLY, propSection.getWidgetFactory());
		combo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		SelectionListener comboListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				int index = combo.getSelectionIndex();
				String chosenValue = null;
				// The bounds check skips index -1 (no selection) and any label index beyond the
				// values array.
				if (index >= 0 && index < values.length) {
					chosenValue = values[index];
					// The "Others..." entry opens a chooser; a null result means nothing was
					// chosen.
					if ("Others...".equals(chosenValue)) {
						IWebProject webProject = (IWebProject) propSection.getSingleModel().getRootElement();
						OtherLayoutItemChooser.LayoutItemInfo info = OtherLayoutItemChooser
								.chooseStylePage(type, webProject, getLabelText());
						if (info == null) {
							chosenValue = null;
						} else {
							chosenValue = info.chosenValue;
							// A chosen value must be non-empty, otherwise checkState throws
							// IllegalStateException.
							Preconditions.checkState(!Strings.isNullOrEmpty(chosenValue));
							IStyleProject styleProject = info.styleProject;
							// The chosen style project is included in the web project before the
							// value is written.
							OtherLayoutItemChooser.includeStyleProject(styleProject, webProject);
						}
					}
					if (chosenValue != null) {
						propSection.valueChanged(id, chosenValue,
								new StringBuilder("Change ").append(getLabelText()).toString());
					} else {
						// Nothing is written in this case, so refreshing restores the combo to the
						// model's current value.
						propSection.refresh();
					}
				}
			}
		};
		combo.addSelectionListener(comboListener);
		return combo;
	}
}
