/*
 * Edits the general settings of a layout configuration held as a dom4j element: an output folder,
 * a default layout per element layout type, and a default page per supported page type. The combos
 * and links are built first, then filled from the style project and its default project;
 * `adjustValues` relies on the combo maps and `fOutputFolderCombo` already being populated. Each
 * combo listener writes the chosen value straight into the layout element and calls `setDirty`. A
 * read-only page just refills the combos instead. The parameter links and `gotoMarker` find their
 * widgets through the same enum-keyed maps.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.ide.styles.StylesImages;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.ElementLayoutInfo;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.LayoutParameterInfo;
import com.cyderex.ide.styles.core.resources.LayoutXMLPersister;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;
import com.cyderex.ide.styles.ui.dialogs.LayoutParametersDialog;
import com.cyderex.mf.ui.editors.FormEditors;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.ide.IGotoMarker;

public class GeneralPage extends LayoutConfigurationEditorPage implements IGotoMarker {
	/**
	 * One combo per element layout type that got a row in `createLayoutSection`. `adjustValues`
	 * refills exactly these keys, and `gotoMarker` looks a combo up by the marker's enum name.
	 * `EnumMap` iterates in enum declaration order, not in row order.
	 */
	private final Map<IElementLayout.Type, CCombo2> layoutCombos = 
		new EnumMap<IElementLayout.Type, CCombo2>(IElementLayout.Type.class);
	/**
	 * One combo per page type the project supports. The map stays empty when `fillBody` found no
	 * supported page type.
	 */
	private final Map<IStylePage.Type, CCombo2> pageCombos = 
		new EnumMap<IStylePage.Type, CCombo2>(IStylePage.Type.class);
	/**
	 * Parameter hyperlink for each layout combo, keyed by layout type.
	 * `updateHyperlinkImageParameters` reads it to swap the icon.
	 */
	private final Map<IElementLayout.Type, ImageHyperlink> pageHyperlinks = 
		new EnumMap<IElementLayout.Type, ImageHyperlink>(IElementLayout.Type.class);
	/**
	 * Created once in `createOutputFoldersPart`. `adjustOutputFolderCombo` dereferences it, so
	 * that method must not run before the form content exists.
	 */
	private CCombo2 fOutputFolderCombo;

	public GeneralPage(LayoutConfigurationEditor editor, boolean readOnly) {
		super(editor,"general", "General", readOnly);
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		// `fillBody` must run before `adjustValues`, because the latter only fills combos that
		// were already created and registered in the maps.
		super.createFormContent(managedForm);
		ScrolledForm form = managedForm.getForm();
		FormToolkit toolkit = managedForm.getToolkit();
		form.setText("General Properties"); //$NON-NLS-1$
		fillBody(managedForm, toolkit);
		adjustValues();
	}

	private void fillBody(IManagedForm managedForm, FormToolkit toolkit) {
		Composite body = managedForm.getForm().getBody();
		// Only page types the project supports get a row. The count also decides whether the body
		// uses one or two columns.
		List<IStylePage.Type> types = Lists.newArrayList();
		for (IStylePage.Type type : IStylePage.Type.values()) {
			if (getEditor().getStyleProject().supportSpecialPage(type)) {
				types.add(type);
			}
		}
		// For example, with at least one supported page type the body has 2 columns and the output
		// folder panel spans both; with none, it spans the single column.
		createOutputFoldersPart(body, toolkit, types.isEmpty() ? 1 : 2);
		if (!types.isEmpty()) {
			FormEditors.setTableWrapLayout(body, 2);
			createLayoutSection(body, toolkit);
			createPageSection(body, types, toolkit);
		} else {
			FormEditors.setTableWrapLayout(body, 1);
			createLayoutSection(body, toolkit);
		}
	}
	
	private void createOutputFoldersPart(Composite body, FormToolkit toolkit, int columns) {
		Composite outputFoldersPanel = new Composite(body, SWT.NONE);
		outputFoldersPanel.setFont(outputFoldersPanel.getParent().getFont());
		outputFoldersPanel.setBackground(toolkit.getColors().getBackground());
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB, TableWrapData.FILL);
		td.colspan = columns;
		outputFoldersPanel.setLayoutData(td);
		// Two grid columns hold the label and the combo. The 10 pixel bottom margin separates the
		// panel from the sections below.
		GridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).margins(0, 0).extendedMargins(0, 0, 0, 10).applyTo(outputFoldersPanel);
		{
			Label label = toolkit.createLabel(outputFoldersPanel, "Output folder:");
			label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(false, true).applyTo(label);
		}
		// Throws `IllegalStateException` if the part is built a second time, which would otherwise
		// orphan the first combo's listener.
		Preconditions.checkState(fOutputFolderCombo == null);
		fOutputFolderCombo = CCombo2.createFormCCombo2WithBorder(outputFoldersPanel, SWT.BORDER | SWT.READ_ONLY, toolkit);
		fOutputFolderCombo.setEnabled(!isReadOnly());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(fOutputFolderCombo);
		fOutputFolderCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// On a read-only page the selection is undone by reloading every combo from the
				// model.
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				String newValue = fOutputFolderCombo.getText();
				// Yields "" when there is no `OutputFolder` child or no `path` attribute, so the
				// `equals` below never sees null.
				String oldValue = getCurrentOutputFolderName();
				String valueToSet = null;
				if (newValue != null) {
					valueToSet = newValue;
				}
				// Re-selecting the current value restores the text and returns without marking the
				// editor dirty.
				if (valueToSet == null || oldValue.equals(valueToSet)) {
					fOutputFolderCombo.setText(oldValue);
					return;
				}
				// Every existing `OutputFolder` child is detached first, so at most one remains.
				// Choosing the blank first item therefore removes the element entirely rather than
				// writing an empty path.
				for (Element child : Elements.elements(getLayoutElement(), "OutputFolder")) {
					child.detach();
				}
				if (!Strings.isNullOrEmpty(valueToSet)) {
					getLayoutElement().addElement("OutputFolder").addAttribute("path", valueToSet);	
				}
				fOutputFolderCombo.setText(valueToSet);
				setDirty();
			}
		});
	}
	
	private void createLayoutSection(Composite body, FormToolkit toolkit) {
		Section section = toolkit.createSection(body, ExpandableComposite.TITLE_BAR);
		setFillGrabTableLayoutData(section, 1);
		((TableWrapData)section.getLayoutData()).rowspan = 2;
		section.setText("Default Layouts"); //$NON-NLS-1$

		// Three columns per row: label, combo and parameters link.
		Composite client = createClientComposite(section, 3, toolkit);
		// This array fixes the row order on screen, independent of the enum's declaration order.
		for (IElementLayout.Type type : new IElementLayout.Type[] {
				IElementLayout.Type.PAGE,
				IElementLayout.Type.SCREEN,
				IElementLayout.Type.GRID,
				IElementLayout.Type.FRAME,
				IElementLayout.Type.CELL,
				IElementLayout.Type.ATTRIBUTE,
				IElementLayout.Type.FIELD,
				IElementLayout.Type.EVENT,
			}) {
			IStyleProject styleProject = getEditor().getStyleProject();
			// For projects with this nature id the `CELL` row is never created. Such a row then
			// has no combo or link, and a `CELL` marker focuses nothing.
			if (IElementLayout.Type.CELL == type && "com.cyderex.ide.styles.wrstylenature".equals(styleProject.getNatureId())) {
				continue;
			}
			// Types the project does not support get no row, no combo and no link.
			if (styleProject.supportElementLayoutType(type)) {
				createLayoutComboEditor(client, type);	
			}
		}
	}

	private void createPageSection(Composite body, List<IStylePage.Type> types, FormToolkit toolkit) {
		Section section = toolkit.createSection(body, ExpandableComposite.TITLE_BAR);
		setFillGrabTableLayoutData(section, 1);
		((TableWrapData)section.getLayoutData()).rowspan = 2;
		section.setText("Default Pages"); //$NON-NLS-1$

		// Two columns: label and combo. Page rows have no parameters link.
		Composite client = createClientComposite(section, 2, toolkit);
		for (IStylePage.Type type : types) {
			createPageComboEditor(client, type);	
		}
	}

	private CCombo2 createLayoutComboEditor(Composite parent, final IElementLayout.Type type) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		{
			// The label text comes from the type's `label` field, e.g. a label "Page" gives "Page
			// Layout:".
			Label label = toolkit.createLabel(parent, type.label + " Layout:"); //$NON-NLS-1$
			label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		}
		final CCombo2 combo = CCombo2.createFormCCombo2WithBorder(parent, SWT.READ_ONLY, toolkit);
		combo.setEnabled(!isReadOnly());
		setFillGrabTableLayoutData(combo, 1);
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				String newValue = combo.getText();
				// An absent attribute reads as "", matching the blank first combo item.
				String oldValue = getLayoutElement().attributeValue(type.attributeName, ""); //$NON-NLS-1$
				String valueToSet = null;
				if (newValue != null) {
					valueToSet = newValue;
				}
				if (valueToSet == null || oldValue.equals(valueToSet)) {
					combo.setText(oldValue);
					return;
				}
				// `defaultIfEmpty` turns "" into null, and dom4j's `addAttribute` with a null
				// value removes the attribute. Picking the blank item thus clears the default
				// instead of storing an empty string.
				getLayoutElement().addAttribute(type.attributeName, StringUtils.defaultIfEmpty(valueToSet, null));
				combo.setText(valueToSet);
				setDirty();
			}
		});
		layoutCombos.put(type, combo);
		// Activating the link opens the parameter dialog for this row's layout type, using the
		// dialog's shell as parent.
		final ImageHyperlink paramsLink = toolkit.createImageHyperlink(parent, Window.getDefaultOrientation());
		paramsLink.setToolTipText("Layout Parameters");
		paramsLink.addHyperlinkListener(new HyperlinkAdapter() {
			public void linkActivated(HyperlinkEvent e) {
				editLayoutParameters(paramsLink.getShell(), type);
			}
		});
		pageHyperlinks.put(type, paramsLink);
		// Sets the initial icon from the parameters already stored for this type. The link must be
		// in `pageHyperlinks` before this call.
		updateHyperlinkImageParameters(type);
		return combo;
	}

	private CCombo2 createPageComboEditor(Composite parent, final IStylePage.Type type) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		{
			Label label = toolkit.createLabel(parent, type.label + " Page:"); //$NON-NLS-1$
			label.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
		}
		final CCombo2 combo = CCombo2.createFormCCombo2WithBorder(parent, SWT.READ_ONLY, toolkit);
		combo.setEnabled(!isReadOnly());
		setFillGrabTableLayoutData(combo, 1);
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (isReadOnly()) {
					adjustValues();
					return;
				}
				String newValue = combo.getText();
				String oldValue = getLayoutElement().attributeValue(type.attributeName, ""); //$NON-NLS-1$
				String valueToSet = null;
				if (newValue != null) {
					valueToSet = newValue;
				}
				if (valueToSet == null || oldValue.equals(valueToSet)) {
					combo.setText(oldValue);
					return;
				}
				getLayoutElement().addAttribute(type.attributeName, StringUtils.defaultIfEmpty(valueToSet, null));
				combo.setText(valueToSet);
				setDirty();
			}
		});
		pageCombos.put(type, combo);
		return combo;
	}

	private void adjustValues() {
		IStyleProject styleProject = getStyleProject();
		Element layoutElem = getLayoutElement();

		adjustOutputFolderCombo();
		
		// Each layout list starts with "" so the user can clear the default. Local names come
		// next, sorted, followed by the default project's names, sorted separately.
		for (IElementLayout.Type type : layoutCombos.keySet()) {
			List<String> labels = Lists.newArrayList();
			labels.add(0, ""); //$NON-NLS-1$
			List<String> names = Lists.newArrayList();
			for (IElementLayout layout : styleProject.getElementLayouts(type)) {
				names.add(layout.getName());
			}
			Collections.sort(names);
			// For example, local layouts "B" and "A" plus default project "Base" with layout "X"
			// give ["", "A", "B", "Base/X"].
			labels.addAll(names);

			names = Lists.newArrayList();
			// A default project itself, or one whose default project the model cannot find, lists
			// only its own layouts.
			if (!styleProject.isDefault()) {
				IStyleProject defStyleProject = 
					StylesPlugin.getStyleModel().getStyleProject(
						styleProject.getDefaultProjectName(), 
						styleProject.getNatureId(), 
						null
					);
				if (defStyleProject != null) {
					for (IElementLayout layout : defStyleProject.getElementLayouts(type)) {
						names.add(styleProject.getDefaultProjectName() + "/" + layout.getName()); //$NON-NLS-1$
					}
				}
			}
			Collections.sort(names);
			labels.addAll(names);

			CCombo2 combo = layoutCombos.get(type);
			try {
				combo.setItems(labels.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
				String currentName = layoutElem.attributeValue(type.attributeName, ""); //$NON-NLS-1$
				combo.setText(currentName);
				// A stored value that is not among the items is still shown, but in the error text
				// color, so dangling references stand out.
				if (labels.indexOf(currentName) == -1) {
					combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
				} else {
					combo.setTextForeground(combo.getForeground());
				}
			} catch (Throwable e) {
				// ignored
			}
		}

		for (IStylePage.Type type : pageCombos.keySet()) {
			// Unlike layouts, local and default page names share one list and are sorted together.
			// For example, local "Z" and default "Base/A" give ["", "Base/A", "Z"].
			List<String> names = Lists.newArrayList();
			List<String> labels = Lists.newArrayList();
			labels.add(0, ""); //$NON-NLS-1$
			for (IStylePage page : styleProject.getStylePages(type)) {
				names.add(page.getName());
			}
			if (!styleProject.isDefault()) {
				IStyleProject defStyleProject = 
					StylesPlugin.getStyleModel().getStyleProject(
						styleProject.getDefaultProjectName(), 
						styleProject.getNatureId(), 
						null
					);
				if (defStyleProject != null) {
					for (IStylePage defaultStylePage : defStyleProject.getStylePages(type)) {
						names.add(styleProject.getDefaultProjectName() + "/" + defaultStylePage.getName()); //$NON-NLS-1$
					}
				}
			}
			Collections.sort(names);
			labels.addAll(names);

			CCombo2 combo = pageCombos.get(type);
			try {
				combo.setItems(labels.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
				String currentName = layoutElem.attributeValue(type.attributeName, ""); //$NON-NLS-1$
				combo.setText(currentName);
				if (labels.indexOf(currentName) == -1) {
					combo.setTextForeground(JFaceColors.getErrorText(combo.getDisplay()));
				} else {
					combo.setTextForeground(combo.getForeground());
				}
			} catch (Throwable e) {
				// ignored
			}
		}
	}
	
	private void adjustOutputFolderCombo() {
		IStyleProject styleProject = getStyleProject();
		List<String> labels = Lists.newArrayList();
		labels.add(0, ""); //$NON-NLS-1$
		// Only workspace projects offer their folders as choices.
		if (styleProject.isWorkspaceProject()) {
			List<String> folderNames = Lists.newArrayList();
			try {
				for (IFolder folder : Workspaces.getFolders(styleProject.getProject())) {
					String name = folder.getName();
					// `META-INF`, `Components` and `NativePlugins` are skipped in any case, while
					// `CVS` and `.svn` are skipped only on an exact match.
					if ("META-INF".equalsIgnoreCase(name) //$NON-NLS-1$
							|| "Components".equalsIgnoreCase(name) //$NON-NLS-1$
							|| "NativePlugins".equalsIgnoreCase(name) //$NON-NLS-1$
							|| "CVS".equals(name) //$NON-NLS-1$
							|| ".svn".equals(name) //$NON-NLS-1$
							) {
						continue;
					}
					folderNames.add(name);
				}
			} catch (CoreException e) {
				// The error is logged, and folders collected before the failure are still listed.
				Logs.logError(e, StylesPlugin.getDefault().getBundle());
			}
			Collections.sort(folderNames);
			labels.addAll(folderNames);
		}
		try {
			String currentFolderName = getCurrentOutputFolderName();
			// For a non-workspace project the items are just "" and the current value, so the
			// current folder is never shown in the error color.
			if (!styleProject.isWorkspaceProject()) {
				labels.add(currentFolderName);
			}
			// Items are set before the text, so that the current value can be shown.
			fOutputFolderCombo.setItems(labels.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
			fOutputFolderCombo.setText(currentFolderName);
			if (labels.indexOf(currentFolderName) == -1) {
				fOutputFolderCombo.setTextForeground(JFaceColors.getErrorText(fOutputFolderCombo.getDisplay()));
			} else {
				fOutputFolderCombo.setTextForeground(fOutputFolderCombo.getForeground());
			}
		} catch (Throwable e) {
			// ignored
		}
	}
	
	private String getCurrentOutputFolderName() {
		// Only the first `OutputFolder` child is read; the listener keeps at most one.
		Element outputFolderElement = getLayoutElement().element("OutputFolder");
		return Strings.nullToEmpty(outputFolderElement != null ? outputFolderElement.attributeValue("path") : null);
	}
	
	@Override
	public void refresh() {
		// Rebuilds every combo's items and selection from the current model.
		adjustValues();
	}

	private void editLayoutParameters(Shell shell, IElementLayout.Type layoutType) {
		@SuppressWarnings("unchecked")
		Collection<LayoutXMLPersister.LayoutParameterElement> layoutParameterElements = LayoutXMLPersister.readLayoutParameters(getLayoutElement(), layoutType.type);
		ElementLayoutInfo layoutInfo = new ElementLayoutInfo(layoutType, null, layoutParameterElements);
		// The XPath value is "" when the attribute is absent. A name without '/' is qualified with
		// this project's name: "Std" in project "P" becomes "P/Std", while "Base/X" is kept as is.
		String path = getLayoutElement().valueOf('@' + layoutType.attributeName);
		if (path.indexOf('/') == -1) {
			path = getStyleProject().getName() + '/' + path;
		}
		layoutInfo.setLayoutPath(path, "", getEditor().getStyleProject().getNatureId(), null);
		// A snapshot taken before the dialog runs, so the later `equals` can tell whether anything
		// changed. If the dialog is cancelled or nothing changed, the element is left untouched.
		ElementLayoutInfo oldLayoutInfo = new ElementLayoutInfo(layoutInfo);
		IStyleProject styleProject = getEditor().getStyleProject();
		LayoutParametersDialog dialog = new LayoutParametersDialog(shell, layoutInfo.getLayoutParameters(), MapUtils.EMPTY_MAP, null,
				false, styleProject.getNatureId());
		dialog.setEditable(!isReadOnly());
		if (dialog.open() != Window.OK) {
			return;
		}
		if (layoutInfo.equals(oldLayoutInfo)) {
			return;
		}
		
		// Removes only the `LayoutParameter` children read for this layout type. Parameters of
		// other layout types stay as they are.
		for (Iterator<Element> i = Elements.elementIterator(getLayoutElement()); i.hasNext();) {
			Element child = i.next();
			if (!"LayoutParameter".equals(child.getQualifiedName())) {
				continue;
			}
			if (layoutParameterElements.contains(LayoutXMLPersister.LayoutParameterElement.build(child))) {
				i.remove();
			}
		}
		
		for (LayoutParameterInfo paramInfo : layoutInfo.getLayoutParameters()) {
			// Parameters marked removed or left with an empty value are not written back, which
			// deletes them from the element.
			if (paramInfo.isRemoved() || Strings.isNullOrEmpty(paramInfo.getValue())) {
				continue;
			}
			getLayoutElement().addElement("LayoutParameter")
				.addAttribute("name", paramInfo.getName())
				.addAttribute("value", paramInfo.getValue())
				.addAttribute("type", layoutInfo.getLayoutType().type.getTypeValue());
		}
		// The icon is refreshed before `setDirty`, so it reflects the rewritten children.
		updateHyperlinkImageParameters(layoutType);
		setDirty();
	}
	
	private void updateHyperlinkImageParameters(IElementLayout.Type layoutType) {
		Image image;
		// The plain icon means no parameters are stored for the type; the other icon means at
		// least one is.
		if (LayoutXMLPersister.readLayoutParameters(getLayoutElement(), layoutType.type).isEmpty()) {
			image = StylesImages.get(StylesImages.Key.PARAMETER);
		} else {
			image = StylesImages.get(StylesImages.Key.DEFINED_PARAMETER);
		}
	    // Only called for types that have a link, namely from `createLayoutComboEditor` after the
	    // `put` and from that link's own listener; any other type would give null here.
	    pageHyperlinks.get(layoutType).setImage(image);
	    pageHyperlinks.get(layoutType).redraw();
    }
	
	public void gotoMarker(IMarker marker) {
		// The page is activated first so the focused combo is visible.
		getEditor().setActivePage(getId());
		String layoutTypeString = marker.getAttribute("layoutType", null);
		String pageTypeString = marker.getAttribute("pageType", null);
		String unaccesibleOutputFolderString = marker.getAttribute("outputFolder", null);
		CCombo2 target = null;
		// Marker attributes are checked in order: `layoutType`, then `pageType`, then a non-empty
		// `outputFolder`. `valueOf` throws `IllegalArgumentException` for a name that is not an
		// enum constant.
		if (layoutTypeString != null) {
			target = layoutCombos.get(IElementLayout.Type.valueOf(layoutTypeString));
		} else if (pageTypeString != null) {
			target = pageCombos.get(IStylePage.Type.valueOf(pageTypeString));
		} else if (!Strings.isNullOrEmpty(unaccesibleOutputFolderString)) {
			target = fOutputFolderCombo;
		}
		// A type with no combo on this page leaves `target` null, and nothing is focused.
		if (target != null) {
			target.setFocus();
			target.getTextWidget().selectAll();
		}
	}
	
	/**
	 * Set once the user agreed to reload the changed file. Nothing in this class sets it back to
	 * false, so later activations skip the stamp check.
	 */
	private boolean reopening = false;
	
	/**
	 * Does nothing unless `openedConsumed` is true. Otherwise it refreshes the folder list, since
	 * workspace folders may have changed while the editor was inactive.
	 */
	public void notifyEditorActivated(boolean openedConsumed) {
		if (!openedConsumed) {
			return;
		}
		adjustOutputFolderCombo();
		if (reopening) {
			return;
		}
		IFile file = getEditor().getFile();
		// The modification stamps are compared only for a file that exists and is accessible.
		if (file!=null && file.isAccessible()) {
			long lastFileModificationStamp = getEditor().getFileModificationStamp();
			long currentFileModificationStamp = file.getModificationStamp();
			// The flag is set only when the stamps differ and `MFEditorHelper.reopenEditor`
			// returns true. An unchanged stamp skips that call.
			if (lastFileModificationStamp!=currentFileModificationStamp && 
				MFEditorHelper.reopenEditor(getEditor(), 
						"File Changed", 
						"The " + file.getName() + " file has been changed.\nDo you want to load the changes?", 
						file.getFullPath())
				) {
				reopening = true;
			}
		}
	}
	
}
