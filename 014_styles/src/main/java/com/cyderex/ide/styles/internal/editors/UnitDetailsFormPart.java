/*
 * Shows and edits the unit configuration element picked in the units table: one row per
 * UnitConfigurationKey, each with a label, a read-only combo of layout paths and a link that opens
 * the layout parameters dialog. createContents builds the rows and fills the three EnumMaps, which
 * adjustValues and the listeners read, so it must run before any selection arrives.
 * selectionChanged stores the chosen element in unitConfElem, and adjustValues then refills every
 * combo from the editor's style project and, unless that project is "WRDefault", from the
 * "WRDefault" project too. Choosing a combo value writes the key's attribute, attaches the element
 * to the editor's layout element or detaches it from there, marks the page dirty and refreshes the
 * units table. The parameters link replaces the element's LayoutParameter children of that key's
 * type with what the dialog returns.
 */
package com.cyderex.ide.styles.internal.editors;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.IStyleUnitType;
import com.cyderex.ide.styles.core.LayoutParameterInfo;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.styles.ui.dialogs.LayoutParametersDialog;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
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
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The Class UnitDetailsFormPart provides a form part for use in a details page.
 */
public class UnitDetailsFormPart extends AbstractFormPart implements IDetailsPage {

	/**
	 * Element currently shown; set by selectionChanged and null unless exactly one row is
	 * selected. It may have no parent until a first value is set on it.
	 */
	private Element unitConfElem;

	private LayoutConfigurationEditorPage editorPage;

	/**
	 * Filled once per key by createComboBoxField; being EnumMaps, they iterate in enum declaration
	 * order.
	 */
	private Map<UnitConfigurationKey, Label> labelsByKey;

	private Map<UnitConfigurationKey, CCombo2> combosByKey;

	private Map<UnitConfigurationKey, ImageHyperlink> hyperlinksByKey;

	/**
	 * Instantiates a new unit details form part.
	 * 
	 * @param editorPage the editor page
	 */
	public UnitDetailsFormPart(LayoutConfigurationEditorPage editorPage) {
		this.editorPage = editorPage;
		labelsByKey = new EnumMap<UnitConfigurationKey, Label>(
				UnitConfigurationKey.class);
		combosByKey = new EnumMap<UnitConfigurationKey, CCombo2>(
				UnitConfigurationKey.class);
		hyperlinksByKey = new EnumMap<UnitConfigurationKey, ImageHyperlink>(
				UnitConfigurationKey.class);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.forms.IDetailsPage#createContents(org.eclipse.swt.widgets
	 * .Composite)
	 */
	public void createContents(Composite parent) {
		final FormToolkit toolkit = getManagedForm().getToolkit();

		final GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		parent.setLayout(gridLayout);

		Section section = toolkit.createSection(parent,
				Section.TITLE_BAR | Section.EXPANDED | Section.TWISTIE);
		section.setText("Layout Configuration");
		section.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite client = toolkit.createComposite(section, SWT.NONE);
		GridLayout clientLayout = new GridLayout();
		// Three columns hold the label, combo and link created for each key, so each key fills
		// exactly one grid row.
		clientLayout.numColumns = 3;
		client.setLayout(clientLayout);

		section.setClient(client);
		toolkit.paintBordersFor(client);

		for (UnitConfigurationKey unitConfKey : UnitConfigurationKey.values()) {
			createComboBoxField(client, unitConfKey);
		}
	}

	/**
	 * Creates the combo box field.
	 * 
	 * @param parent the parent
	 * @param unitConfKey the unit conf key
	 */
	protected void createComboBoxField(Composite parent,
			final UnitConfigurationKey unitConfKey) {
		final FormToolkit toolkit = getManagedForm().getToolkit();

		final Label label = toolkit.createLabel(parent, unitConfKey.getLabel());
		label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		labelsByKey.put(unitConfKey, label);

		final CCombo2 combo = CCombo2.createFormCCombo2WithBorder(parent,
				SWT.READ_ONLY, toolkit);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// In read-only mode the user's pick is undone by reloading every combo from the
				// stored attributes.
				if (editorPage.isReadOnly()) { 
					// restore the stored values
					adjustValues();
					return;
				}
				String valueToSet = null;
				String newValue = combo.getText();
				// A missing attribute reads as "", which matches the blank first combo item.
				String oldValue = unitConfElem.attributeValue(
						unitConfKey.getAttributeName(), "");
				valueToSet = newValue;
				// Picking the stored value again only resets the text; for example, stored "Grid"
				// and picked "Grid" leaves the element and dirty state untouched.
				if (valueToSet == null || oldValue.equals(valueToSet)) {
					combo.setText(oldValue);
				} else {
					// Only a real change marks the editor dirty and recomputes the items, colors
					// and link images.
					if (setUnitTypeConfiguration(unitConfKey, valueToSet)) {
						editorPage.setDirty();
						adjustValues();
					}
				}
				// Every UnitsHierarchyPart in the form is refreshed so its icon columns reflect
				// the new attribute; this runs even when nothing changed.
				for (IFormPart part : editorPage.getManagedForm().getParts()) {
					if (part instanceof UnitsHierarchyPart) {
						UnitsHierarchyPart unitsPart = (UnitsHierarchyPart)part;
						unitsPart.getViewer().refresh();
					}
				}
			}
		});
		combosByKey.put(unitConfKey, combo);

		final ImageHyperlink paramsLink = toolkit.createImageHyperlink(parent,
				Window.getDefaultOrientation());
		paramsLink.setToolTipText("Layout Parameters");
		paramsLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				editLayoutParameters(paramsLink.getShell(), unitConfKey);
			}
		});
		hyperlinksByKey.put(unitConfKey, paramsLink);
		// While unitConfElem is still null, an enabled link gets the plain PARAMETER image.
		updateHyperlinkImageParameters(unitConfKey);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.ui.forms.IFormPart#selectionChanged(org.eclipse.ui.forms.
	 * IFormPart, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		// Any selection other than exactly one item clears unitConfElem, and adjustValues then
		// returns early, leaving the widgets as they were.
		final IStructuredSelection sel = (IStructuredSelection) selection;
		if (sel.size() == 1) {
			unitConfElem = (Element) sel.getFirstElement();
		} else {
			unitConfElem = null;
		}
		adjustValues();
	}

	private IStyleProject getStyleProject() {
		return ((LayoutConfigurationEditor) editorPage.getEditor())
				.getStyleProject();
	}

	private void adjustValues() {
		if (unitConfElem == null) {
			return;
		}
		// The unit type may not resolve; whatever getUnitType returns is passed on to isEnabledFor
		// for each key.
		final String unitTypeName = unitConfElem.attributeValue("unitType", "");
		final IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(
				unitTypeName, null);
		final IStyleProject styleProject = getStyleProject();
		IStyleProject defStyleProject = null;
		// Layouts of "WRDefault" are offered in addition when another project is being edited;
		// when "WRDefault" itself is edited, defStyleProject stays null and adds no paths, so no
		// entry appears twice.
		if (!styleProject.getName().equals("WRDefault")) {
			defStyleProject = StylesPlugin.getStyleModel().getStyleProject(
					"WRDefault", null);
		}
		for (UnitConfigurationKey unitConfKey : UnitConfigurationKey.values()) {
			final boolean enabled = UnitConfigurationKey.isEnabledFor(
					unitConfKey, unitType);
			final List<String> paths = new ArrayList<String>();
			final List<String> labels = new ArrayList<String>();
			// The blank first item lets the user clear a key's value.
			labels.add(0, ""); //$NON-NLS-1$
			paths.addAll(getStyleLayoutPaths(styleProject, unitConfKey,
					unitTypeName, false));
			paths.addAll(getStyleLayoutPaths(defStyleProject, unitConfKey,
					unitTypeName, true));
			// Own layouts appear as bare names and default ones as "WRDefault/name"; for example
			// "Grid" and "WRDefault/Flow" sort to the items "", "Grid", "WRDefault/Flow".
			Collections.sort(paths);
			labels.addAll(paths);
			try {
				Label label = labelsByKey.get(unitConfKey);
				label.setEnabled(enabled);

				CCombo2 combo = combosByKey.get(unitConfKey);
				combo.setEnabled(enabled);
				combo.setItems(labels.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
				String currentPath = unitConfElem.attributeValue(
						unitConfKey.getAttributeName(), "");
				combo.setText(currentPath);
				// A stored path that is not among the offered ones, such as a layout no longer
				// present, is drawn in the error color; "" is never in paths either.
				if (paths.indexOf(currentPath) == -1) {
					combo.setTextForeground(JFaceColors.getErrorText(combo
							.getDisplay()));
				} else {
					combo.setTextForeground(combo.getForeground());
				}
				ImageHyperlink imageHyperlink = hyperlinksByKey.get(unitConfKey);
				if (imageHyperlink != null) {
					imageHyperlink.setEnabled(enabled);
				}
				// Any throwable for one key is dropped, and the loop goes on with the next key.
				updateHyperlinkImageParameters(unitConfKey);
			} catch(Throwable e) {
				// eat it...
			}
		}
	}

	/**
	 * Returns layout names for one key: for the UNIT type those of the project's style unit type
	 * with this name (none if it has no such type), otherwise the project's element layouts of the
	 * key's type. A null project yields an empty list, and includeStyleName prefixes each name
	 * with the project name and "/".
	 */
	private List<String> getStyleLayoutPaths(IStyleProject styleProject,
			UnitConfigurationKey unitConfKey, String unitTypeName,
			boolean includeStyleName) {
		if (styleProject == null) {
			return Collections.emptyList();
		}
		List<IElementLayout> layouts = Collections.emptyList();
		if (unitConfKey.getType().equals(IElementLayout.Type.UNIT)) {
			IStyleUnitType styleUnitType = styleProject
					.getStyleUnitType(unitTypeName);
			if (styleUnitType != null) {
				layouts = styleUnitType.getUnitLayouts();
			}
		} else {
			layouts = styleProject.getElementLayouts(unitConfKey.getType());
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
	 * Sets the unit type configuration.
	 * 
	 * @param unitConfKey the unit conf key
	 * @param newValue the new value
	 * @return true if the requested configuration was effectively changed.
	 */
	private boolean setUnitTypeConfiguration(UnitConfigurationKey unitConfKey,
			String newValue) {
		boolean isSet = false;
		final String oldValue = unitConfElem.attributeValue(
				unitConfKey.getAttributeName(), ""); //$NON-NLS-1$
		if (!oldValue.equals(newValue)) {
			// An empty value is stored as null, which dom4j treats as removing the attribute.
			unitConfElem.addAttribute(unitConfKey.getAttributeName(), StringUtils.defaultIfEmpty(newValue, null));
			// The element stays under the layout element only while at least one key has a value:
			// clearing the last value detaches it, and a first value on a parentless element
			// attaches it to the editor's layout element.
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
			isSet = true;
		}
		return isSet;
	}

	/**
	 * True when every key's attribute is missing or empty.
	 */
	private boolean allEmptyLayouts() {
		for (UnitConfigurationKey unitConfKey : UnitConfigurationKey.values()) {
			if (!unitConfElem.attributeValue(
					unitConfKey.getAttributeName(), "").equals("")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A disabled link shows a blank image; an enabled one shows DEFINED_PARAMETER when the element
	 * has LayoutParameter children whose type is the key's type in lower case (for example
	 * "unit"), otherwise PARAMETER.
	 */
	private void updateHyperlinkImageParameters(UnitConfigurationKey unitConfKey) {
		ImageHyperlink imageHyperlink = hyperlinksByKey.get(unitConfKey);
		Image image = MFImages.get(MFImages.Key.BLANK);
		if (imageHyperlink.isEnabled()) {
			List storedParams = Collections.emptyList();
			if (unitConfElem != null) {
				storedParams = unitConfElem.selectNodes(
						"LayoutParameter[@type = '" + StringUtils.lowerCase(unitConfKey.getType().name()) + "']");
			}
			image = storedParams.isEmpty()
					? StylesImages.get(StylesImages.Key.PARAMETER)
					: StylesImages.get(StylesImages.Key.DEFINED_PARAMETER);
		}
		imageHyperlink.setImage(image);
		imageHyperlink.redraw();
	}
	
	/**
	 * Edit layout parameters.
	 * 
	 * @param shell the shell
	 * @param unitConfKey the unit conf key
	 */
	private void editLayoutParameters(Shell shell, UnitConfigurationKey unitConfKey) {
		// Collects the stored parameters of this key's type as name/value pairs, opens the dialog
		// on a layout info built from them, and on OK with a changed result replaces those
		// children.
		final IStyleProject styleProject = ((LayoutConfigurationEditor) editorPage.getEditor())
				.getStyleProject();
		final String unitTypeName = unitConfElem.attributeValue("unitType", "");
		List storedParams = unitConfElem.selectNodes("LayoutParameter[@type = '" + StringUtils.lowerCase(unitConfKey.getType().name()) + "']");
		List<Pair<String, String>> storedParamNamesValues = new ArrayList<Pair<String, String>>(storedParams.size());
		for (Iterator i = storedParams.iterator(); i.hasNext();) {
			Element storedParam = (Element)i.next();
			storedParamNamesValues.add(new Pair<String, String>(storedParam.valueOf("@name"), storedParam.valueOf("@value")));
		}
		final ElementLayoutInfo layoutInfo = new ElementLayoutInfo(
				unitConfKey.getType(), unitTypeName,
				storedParamNamesValues);
		String path = unitConfElem.valueOf(new StringBuilder().append('@').append(
				unitConfKey.getAttributeName()).toString());
		// A bare name belongs to the edited project, so it is qualified: "Grid" in project "P"
		// becomes "P/Grid", while "WRDefault/Flow" stays unchanged.
		if (path.indexOf('/') == -1) {
			path = styleProject.getName() + '/' + path;
		}
		layoutInfo.setLayoutPath(path, "", null);
		// The copy is taken before the dialog opens so the result can be compared with it
		// afterwards.
		final ElementLayoutInfo oldLayoutInfo = new ElementLayoutInfo(layoutInfo);
		final LayoutParametersDialog dialog = new LayoutParametersDialog(
				shell, layoutInfo,
				unitConfKey.getType(), unitTypeName, false,
				new HashMap<IElementLayout.Source, List<IElementLayout>>(),
				null, false);
		if (dialog.open() == LayoutParametersDialog.OK) {
			if (!layoutInfo.equals(oldLayoutInfo)) {
				// update already stored values
				List children = unitConfElem.elements();
				for (Object storeParam : storedParams) {
					children.remove(storeParam);
				}
				for (LayoutParameterInfo paramInfo : layoutInfo.getLayoutParameters()) {
					// Removed parameters and parameters with an empty value are not written back,
					// so clearing a value drops its element.
					if (!paramInfo.isRemoved() && !paramInfo.getValue().equals("")) {
						Element newParam = DocumentHelper.createElement("LayoutParameter");
						newParam.addAttribute("name", paramInfo.getName());
						newParam.addAttribute("value", paramInfo.getValue());
						newParam.addAttribute("type", StringUtils.lowerCase(layoutInfo.getLayoutType().name()));
						children.add(newParam);
					}
				}
				updateHyperlinkImageParameters(unitConfKey);
				editorPage.setDirty();
			}
		}
	}

	/**
	 * Reveal.
	 * 
	 * @param layoutType the layout type
	 */
	public void reveal(IElementLayout.Type layoutType) {
		// The first key whose type matches is used; if no key matches, nothing happens.
		UnitConfigurationKey targetKey = null;
		for (UnitConfigurationKey key : UnitConfigurationKey.values())  {
			if (key.getType().equals(layoutType)) {
				targetKey = key;
				break;
			}
		}
		if (targetKey != null) {
			final CCombo2 target = combosByKey.get(targetKey);
			target.setFocus();
			// Focus plus a full text selection marks the combo for the requested layout type.
			target.getTextWidget().selectAll();
		}
	}

}
