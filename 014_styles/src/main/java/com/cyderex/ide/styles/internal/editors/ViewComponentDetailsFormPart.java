/*
 * Provides the forms details page that edits the layout configuration of one selected dom4j
 * component element, with a label, a read-only combo and a parameters hyperlink per
 * ComponentConfigurationKey row. createContents builds the rows and records their widgets in three
 * EnumMaps. selectionChanged stores the selected element, and adjustValues refills every combo
 * with layout names from the style project and its default project. A combo selection writes the
 * attribute through setUnitTypeConfiguration, which attaches or detaches the element from the
 * editor's layout element. The hyperlink opens LayoutParametersDialog and rewrites the element's
 * LayoutParameter children; each real change marks the editor page dirty.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Strings;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.LayoutParameterInfo;
import com.cyderex.ide.styles.core.resources.LayoutXMLPersister;
import com.cyderex.ide.styles.ui.dialogs.LayoutParametersDialog;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;

final class ViewComponentDetailsFormPart extends AbstractFormPart implements IDetailsPage {

	/**
	 * Element of the current single selection, or null otherwise. setUnitTypeConfiguration may
	 * detach it from its parent or add it to the layout element.
	 */
	private Element unitConfElem;
	private LayoutConfigurationEditorPage editorPage;
	/**
	 * Filled by createComboBoxField with one entry per row built; adjustValues,
	 * updateHyperlinkImageParameters and reveal look widgets up here by key.
	 */
	private Map<ComponentConfigurationKey, Label> labelsByKey;
	private Map<ComponentConfigurationKey, CCombo2> combosByKey;
	private Map<ComponentConfigurationKey, ImageHyperlink> hyperlinksByKey;

	public ViewComponentDetailsFormPart(LayoutConfigurationEditorPage editorPage) {
		this.editorPage = editorPage;
		this.labelsByKey = new EnumMap<ComponentConfigurationKey, Label>(ComponentConfigurationKey.class);
		this.combosByKey = new EnumMap<ComponentConfigurationKey, CCombo2>(ComponentConfigurationKey.class);
		this.hyperlinksByKey = new EnumMap<ComponentConfigurationKey, ImageHyperlink>(ComponentConfigurationKey.class);
	}

	@Override
	public void createContents(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();

		{
			GridLayout gridLayout = new GridLayout();
			gridLayout.marginWidth = 0;
			gridLayout.marginHeight = 0;
			parent.setLayout(gridLayout);
		}

		Section section;
		{
			section = toolkit.createSection(parent, Section.TITLE_BAR);
			section.setText("Layout Configuration");
			section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			section.marginWidth = 3;
		}

		Composite client;
		{
			client = toolkit.createComposite(section, SWT.NONE);
			GridLayout gridLayout = new GridLayout();
			// Three columns hold the label, combo and hyperlink of each row, so every
			// createComboBoxField call fills exactly one grid row.
			gridLayout.numColumns = 3;
			client.setLayout(gridLayout);
			section.setClient(client);
		}

		{
			toolkit.paintBordersFor(client);
			// Rows appear on screen in the order of these calls.
			createComboBoxField(client, ComponentConfigurationKey.COMPONENT_LAYOUT);
			createComboBoxField(client, ComponentConfigurationKey.FRAME_LAYOUT);
			createComboBoxField(client, ComponentConfigurationKey.ATTRIBUTE_LAYOUT);
			createComboBoxField(client, ComponentConfigurationKey.FIELD_LAYOUT);
			createComboBoxField(client, ComponentConfigurationKey.EVENT_LAYOUT);
		}
	}

	protected void createComboBoxField(Composite parent, final ComponentConfigurationKey unitConfKey) {

		FormToolkit toolkit = getManagedForm().getToolkit();
		Label label;
		{
			label = toolkit.createLabel(parent, unitConfKey.getLabel());
			label.setForeground(toolkit.getColors().getColor("org.eclipse.ui.forms.TITLE"));
			labelsByKey.put(unitConfKey, label);
		}

		final CCombo2 combo;
		{
			combo = CCombo2.createFormCCombo2WithBorder(parent, SWT.READ_ONLY, toolkit);
			// Initial state only reflects read-only mode; adjustValues later also applies
			// ComponentConfigurationKey.isEnabledFor for the selected component type.
			combo.setEnabled(!editorPage.isReadOnly());
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			combo.setLayoutData(gridData);
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// In read-only mode the selection is undone by reloading the combos from the
					// element's attributes.
					if (ViewComponentDetailsFormPart.this.editorPage.isReadOnly()) {
						adjustValues();
						return;
					}
					String valueToSet = null;
					String newValue = combo.getText();
					String oldValue = unitConfElem.attributeValue(unitConfKey.getAttributeName(), "");
					valueToSet = newValue;
					// Reselecting the stored value just restores the text; an empty value is
					// compared against "" because missing attributes read as "".
					if (valueToSet == null || oldValue.equals(valueToSet)) {
						combo.setText(oldValue);
						// restore
					} else if (setUnitTypeConfiguration(unitConfKey, valueToSet)) {
						// Reached only when the attribute actually changed, so the page is marked
						// dirty only for real edits.
						ViewComponentDetailsFormPart.this.editorPage.setDirty();
						adjustValues();
					}
					// The hierarchy viewer is refreshed after every selection, changed or not, so
					// its labels follow the element's attributes.
					for (IFormPart part : ViewComponentDetailsFormPart.this.editorPage.getManagedForm().getParts()) {
						if (part instanceof ComponentsHierarchyPart) {
							ComponentsHierarchyPart unitsPart = (ComponentsHierarchyPart) part;
							unitsPart.getViewer().refresh();
						}
					}
				}
			});
			combosByKey.put(unitConfKey, combo);
		}

		final ImageHyperlink paramsLink;
		{
			paramsLink = toolkit.createImageHyperlink(parent, Window.getDefaultOrientation());
			paramsLink.setToolTipText("Layout Parameters");
			paramsLink.addHyperlinkListener(new HyperlinkAdapter() {
				@Override
				public void linkActivated(HyperlinkEvent e) {
					ViewComponentDetailsFormPart.this.editLayoutParameters(paramsLink.getShell(), unitConfKey);
				}
			});
			hyperlinksByKey.put(unitConfKey, paramsLink);
			// Sets the starting icon, before any element is selected.
			updateHyperlinkImageParameters(unitConfKey);
		}
	}

	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		// A single selected item becomes the current element; otherwise it becomes null and
		// adjustValues returns early, leaving the widgets as they were.
		IStructuredSelection sel = (IStructuredSelection) selection;
		if (sel.size() == 1) {
			// Update Text with new object!
			unitConfElem = (Element) sel.getFirstElement();
		} else {
			unitConfElem = null;
		}
		adjustValues();
	}

	private IStyleProject getStyleProject() {
		return editorPage.getEditor().getStyleProject();
	}

	private void adjustValues() {
		if (unitConfElem == null) {
			return;
		}
		String unitTypeName = unitConfElem.attributeValue("componentType", "");
		ComponentsProjectType componentsProjectType = editorPage.getComponentsProjectType();
		// unitType stays null when the editor has no components project type, and isEnabledFor
		// then receives null.
		IComponentType unitType = (IComponentType) (componentsProjectType != null ? UnitsPlugin.getUnitModel(componentsProjectType).getTopPluginType(unitTypeName, null) : null);
		IStyleProject styleProject = getStyleProject();
		IStyleProject defStyleProject = null;
		// Only a non-default style project looks up its default project; for a default project
		// defStyleProject stays null and contributes no paths.
		if (!styleProject.isDefault()) {
			defStyleProject = StylesPlugin.getStyleModel().getStyleProject(styleProject.getDefaultProjectName(), styleProject.getNatureId(), null);
		}

		for (final ComponentConfigurationKey unitConfKey : ComponentConfigurationKey.values()) {
			boolean enabled = ComponentConfigurationKey.isEnabledFor(unitConfKey, unitType);
			List<String> paths = new ArrayList<String>();
			List<String> labels = new ArrayList<String>();
			// The leading empty item lets the user clear a value; setUnitTypeConfiguration then
			// removes the attribute.
			labels.add(0, "");
			paths.addAll(getStyleLayoutPaths(styleProject, unitConfKey, unitTypeName, false));
			// Own layouts are unqualified while default-project layouts are prefixed, e.g. own
			// "Grid" plus "Grid" in default project "base" gives items "", "Grid", "base/Grid"
			// after sorting; the empty item stays first because it is added before the sorted
			// paths.
			paths.addAll(getStyleLayoutPaths(defStyleProject, unitConfKey, unitTypeName, true));
			Collections.sort(paths);
			labels.addAll(paths);
			try {
				Label label = labelsByKey.get(unitConfKey);
				label.setEnabled(enabled && !editorPage.isReadOnly());
				CCombo2 combo = combosByKey.get(unitConfKey);
				combo.setEnabled(enabled && !editorPage.isReadOnly());
				combo.setItems(labels.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
				String currentPath = unitConfElem.attributeValue(unitConfKey.getAttributeName(), "");
				combo.setText(currentPath);
				// A stored path absent from the list, such as a layout no longer defined, is shown
				// in the error color.
				if (paths.indexOf(currentPath) == -1) {
					combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
				} else {
					combo.setTextForeground(combo.getForeground());
				}
				ImageHyperlink imageHyperlink = hyperlinksByKey.get(unitConfKey);
				if (imageHyperlink != null) {
					// The hyperlink ignores read-only mode so parameters can still be viewed;
					// editLayoutParameters makes the dialog non-editable instead.
					imageHyperlink.setEnabled(enabled);
				}
				// Called after setEnabled because the icon depends on the hyperlink's enabled
				// state.
				updateHyperlinkImageParameters(unitConfKey);
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	/**
	 * Returns layout names for one key from one style project, optionally prefixed with
	 * "projectName/"; a null project yields an empty list.
	 */
	private List<String> getStyleLayoutPaths(IStyleProject styleProject, ComponentConfigurationKey unitConfKey, String unitTypeName, boolean includeStyleName) {
		if (styleProject == null) {
			return Collections.emptyList();
		}
		List<IElementLayout> layouts = Collections.emptyList();
		// COMPONENT layouts come from the style component type matching the component type name,
		// and are empty if the project has none; other types use the project-wide list for that
		// layout type.
		if (unitConfKey.getLayoutType() == IElementLayout.Type.COMPONENT) {
			IStyleComponentType styleUnitType = styleProject.getStyleComponentType(unitTypeName);
			if (styleUnitType != null) {
				layouts = styleUnitType.getComponentLayouts();
			}
		} else {
			layouts = styleProject.getElementLayouts(unitConfKey.getLayoutType());
		}
		List<String> paths = new ArrayList<String>(layouts.size());
		for (IElementLayout layout : layouts) {
			if (includeStyleName) {
				paths.add(styleProject.getName() + "/" + layout.getName());
			} else {
				paths.add(layout.getName());
			}
		}
		return paths;
	}

	/**
	 * Returns true only if the attribute changed. Afterwards the element sits in the layout
	 * element only while at least one layout attribute is non-empty.
	 */
	private boolean setUnitTypeConfiguration(ComponentConfigurationKey unitConfKey, String newValue) {
		String oldValue = unitConfElem.attributeValue(unitConfKey.getAttributeName(), "");
		if (!oldValue.equals(newValue)) {
			// defaultIfEmpty turns "" into null, and dom4j removes an attribute added with a null
			// value, so clearing a row deletes the attribute.
			unitConfElem.addAttribute(unitConfKey.getAttributeName(), StringUtils.defaultIfEmpty(newValue, null));
			if (allEmptyLayouts()) {
				if (unitConfElem.getParent() != null) {
					unitConfElem.detach();
				}
			} else {
				if (unitConfElem.getParent() == null) {
					Element layoutElem = editorPage.getLayoutElement();
					layoutElem.add(unitConfElem);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * True when every key's attribute is missing or empty.
	 */
	private boolean allEmptyLayouts() {
		for (ComponentConfigurationKey unitConfKey : ComponentConfigurationKey.values()) {
			if (!unitConfElem.attributeValue(unitConfKey.getAttributeName(), "").equals("")) {
				return false;
			}
		}
		return true;
	}

	private void updateHyperlinkImageParameters(
			final ComponentConfigurationKey unitConfKey) {
		final ImageHyperlink imageHyperlink = hyperlinksByKey.get(unitConfKey);
		final Image image;
		// Disabled rows show a blank image; enabled rows show PARAMETER when the element has no
		// parameters of this layout type, otherwise DEFINED_PARAMETER.
		if (!imageHyperlink.isEnabled()) {
			image = MFImages.BLANK.get();
		} else if (LayoutXMLPersister.readLayoutParameters(unitConfElem,
				unitConfKey.getLayoutType().type).isEmpty()) {
			image = StylesImages.get(StylesImages.Key.PARAMETER);
		} else {
			image = StylesImages.get(StylesImages.Key.DEFINED_PARAMETER);
		}
		imageHyperlink.setImage(image);
		imageHyperlink.redraw();
	}

	/**
	 * Edits the parameters of one row's layout type in a dialog and, on OK with changes, replaces
	 * those LayoutParameter children and marks the page dirty.
	 */
	private void editLayoutParameters(Shell shell, ComponentConfigurationKey unitConfKey) {
		IStyleProject styleProject = editorPage.getEditor().getStyleProject();
		String unitTypeName = unitConfElem.attributeValue("componentType", "");
		Collection<LayoutXMLPersister.LayoutParameterElement> layoutParameterElements = LayoutXMLPersister
				.readLayoutParameters(unitConfElem, unitConfKey.getLayoutType().type);
		ElementLayoutInfo layoutInfo = new ElementLayoutInfo(unitConfKey.getLayoutType(), unitTypeName, layoutParameterElements);
		String path = unitConfElem.valueOf("@" + unitConfKey.getAttributeName());
		// A path without '/' names a layout of this style project, so it is qualified, e.g. "Grid"
		// in project "myStyles" becomes "myStyles/Grid", matching the form used for
		// default-project layouts.
		if (path.indexOf('/') == -1) {
			path = styleProject.getName() + '/' + path;
		}
		layoutInfo.setLayoutPath(path, "", styleProject.getNatureId(), null);
		// Snapshot taken before the dialog; equality with it after OK means nothing changed and
		// the element is left untouched.
		ElementLayoutInfo oldLayoutInfo = new ElementLayoutInfo(layoutInfo);
		LayoutParametersDialog dialog = new LayoutParametersDialog(shell,
				layoutInfo.getLayoutParameters(), new HashMap<>(), null, false, styleProject.getNatureId());
		dialog.setEditable(!editorPage.isReadOnly());
		if (dialog.open() != Window.OK) {
			return;
		}
		if (layoutInfo.equals(oldLayoutInfo)) {
			return;
		}
		// Only the LayoutParameter children that were read for this layout type are removed;
		// parameters of other types stay.
		for (Iterator<Element> i = Elements.elementIterator(unitConfElem); i.hasNext();) {
			Element child = i.next();
			if (!"LayoutParameter".equals(child.getQualifiedName())
					|| !layoutParameterElements.contains(LayoutXMLPersister.LayoutParameterElement.build(child))) {
				continue;
			}
			i.remove();
		}
		for (LayoutParameterInfo paramInfo : layoutInfo.getLayoutParameters()) {
			// Parameters marked removed or left without a value are not written back.
			if (paramInfo.isRemoved() || Strings.isNullOrEmpty(paramInfo.getValue())) {
				continue;
			}
			unitConfElem.addElement("LayoutParameter")
					.addAttribute("name", paramInfo.getName())
					.addAttribute("value", paramInfo.getValue())
					.addAttribute("type", layoutInfo.getLayoutType().type.getTypeValue());
		}
		updateHyperlinkImageParameters(unitConfKey);
		editorPage.setDirty();
	}

	/**
	 * Focuses the combo of the first key whose layout type matches and selects its text; with no
	 * match nothing happens.
	 */
	public void reveal(IElementLayout.Type layoutType) {
		ComponentConfigurationKey targetKey = null;
		for (ComponentConfigurationKey key : ComponentConfigurationKey.values()) {
			if (key.getLayoutType().equals(layoutType)) {
				targetKey = key;
				break;
			}
		}
		if (targetKey != null) {
			CCombo2 target = combosByKey.get(targetKey);
			target.setFocus();
			target.getTextWidget().selectAll();
		}
	}

}
