/*
 * Lets the user pick which attributes and outgoing association roles of a domain class become new
 * fields of a view component, and in what order. Each time the page is shown, fillElementsTable
 * builds a list of FieldItem objects. It leaves out elements already bound or name-matched by
 * existing fields, and puts items already in the wizard context first. updateWizardContext then
 * writes the checked items, in table order, and the preload flag back to the shared map. Every
 * checkbox change, button, move and drag-drop calls updateWizardContext again, so the map always
 * mirrors the table. The page is complete only while at least one item is checked.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.viewers.StructuredViewerDNDManager;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils.LoopFire;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.FieldWizard.FieldItem;
import com.cyderex.ide.xsd.ui.XsdProviderHelper;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaAttribute;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.mapping.XsdMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.CharSetUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("unchecked")
public class FieldWizardFieldsPage extends WizardPage {
	private final IViewComponent viewComponent;
	private final ComponentsProjectType componentsProjectType;
	private CheckboxTableViewer viewer;
	private Table table;
	private Button upButton;
	private Button downButton;
	private Button preloadFieldsCheck;
	private Button selectAllButton;
	private Button deselectAllButton;
	private Button selectAttributesButton;
	private Button deselectRolesButton;
	private Button deselectDerivedButton;
	/**
	 * Map shared with the wizard: "unit", "class" and "enableMultipleCardFields" are read from it,
	 * and "fieldItems" and "preloadFields" are written to it on every change.
	 */
	private final Map wizardContext;

	/**
	 * Needs the view component under "unit" in the context before construction, because its root
	 * element's project decides the components project type.
	 */
	protected FieldWizardFieldsPage(Map wizardContext) {
		super("FieldsPage");
		this.wizardContext = wizardContext;
		this.viewComponent = (IViewComponent) wizardContext.get("unit");
		componentsProjectType = ComponentsProjectType.getSupportedType(MFPlugin
				.getDefault().getFile(viewComponent.getRootElement())
				.getProject());
		// Stops construction with a NullPointerException when the unit's project maps to no
		// supported components project type.
		Preconditions.checkNotNull(componentsProjectType);
		setTitle("Attributes and Associations Selection");
		setDescription("Select the attributes and associations to edit.");
		// Stays incomplete until updateWizardContext finds a checked item, which happens at the
		// latest when the page first becomes visible.
		setPageComplete(false);
	}

	/**
	 * Builds a check list table on the left, a column of move and bulk-check buttons on the right,
	 * and a preload checkbox spanning the bottom row.
	 */
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);
		Composite topComponent = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		topComponent.setLayout(layout);
		SashForm sashComposite = new SashForm(topComponent, SWT.HORIZONTAL);
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
		sashComposite.setLayoutData(data);
		viewer = CheckboxTableViewer.newCheckList(sashComposite, SWT.MULTI
				| SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		table = viewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true));
		// Table rows hold FieldItem wrappers, so both label methods unwrap to the model element
		// before calling the shared label provider.
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				if (element instanceof FieldItem) {
					FieldItem item = (FieldItem)element;
					element = item.element;
				}
				// Appends the cardinality as inverse side, then this side; any maxCard other than
				// "1" shows as "*". For example, a role with maxCard "N" whose inverse has "1" is
				// shown as "name  [1:*]".
				if (element instanceof IAssociationRole) {
					IAssociationRole role = (IAssociationRole)element;
					String c1 = "1".equals(role.valueOf("@maxCard")) ? "1" : "*";
					String c2 = "1".equals(role.getInverseRole().valueOf("@maxCard")) ? "1" : "*";
					String text = WebMLElementLabelProvider.INSTANCE.getText(element);
					text += "  [";
					text += c2 + ":"+c1;
					text += "]";
					return text;
				}
				return WebMLElementLabelProvider.INSTANCE.getText(element);
			}

			public Image getImage(Object element) {
				if (element instanceof FieldItem) {
					FieldItem item = (FieldItem) element;
					element = item.element;
				}
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			}
		});
		viewer.setContentProvider(new ArrayContentProvider());
		table.setLinesVisible(false);
		table.setHeaderVisible(false);
		// One column, about 80 characters wide, gives the single-column table a fixed row width.
		TableColumn tc = new TableColumn(table, SWT.NONE, 0);
		tc.setWidth(convertWidthInCharsToPixels(80));
		// Up and Down enablement depends on whether the first or last row is selected, so it is
		// recomputed on each selection change.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateMoveButtons(upButton, downButton, table);
			}
		});
		viewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateWizardContext();
			}
		});
		Composite rightPanel = new Composite(topComponent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		rightPanel.setLayoutData(gd);
		layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		rightPanel.setLayout(layout);
		upButton = DialogUtils.createButton(rightPanel, "Up");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		upButton.setLayoutData(gd);
		upButton.setEnabled(false);
		downButton = DialogUtils.createButton(rightPanel, "Down");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		downButton.setLayoutData(gd);
		downButton.setEnabled(false);
		// Works on a copy of the input and sweeps upward from index 1, swapping each selected
		// element with its predecessor. The upward sweep moves a contiguous selected block
		// together: [A,B,C] with B and C selected gives [B,A,C] at i=1, then [B,C,A] at i=2. A
		// selected element at index 0 is never moved.
		LoopFire.addListener(upButton, new LoopFire() {
			public void run() {
				List elems = (List) viewer.getInput();
				List newElems = new ArrayList(elems);
				Set selection = new HashSet(((IStructuredSelection) viewer.getSelection())
						.toList());
				int n = table.getItemCount();
				for (int i = 1; i < n; i++) {
					Object elem = newElems.get(i);
					if (selection.contains(elem)) {
						Object elem2 = newElems.get(i - 1);
						newElems.set(i - 1, elem);
						newElems.set(i, elem2);
					}
				}
				// Replacing the input redraws the rows in the new order; the context is then
				// rebuilt so "fieldItems" follows that order.
				viewer.setInput(newElems);
				updateMoveButtons(upButton, downButton, table);
				updateWizardContext();
			}
		});
		// Mirror of Up: index n-i-1 goes from n-2 down to 0, and each selected element swaps with
		// its successor. [A,B,C] with A and B selected becomes [A,C,B], then [C,A,B]. A selected
		// last element is never moved.
		LoopFire.addListener(downButton, new LoopFire() {
			public void run() {
				List elems = (List) viewer.getInput();
				List newElems = new ArrayList(elems);
				Set selection = new HashSet(((IStructuredSelection) viewer.getSelection())
						.toList());
				int n = table.getItemCount();
				for (int i = 1; i < n; i++) {
					Object elem = newElems.get(n - i - 1);
					if (selection.contains(elem)) {
						Object elem2 = newElems.get(n - i);
						newElems.set(n - i, elem);
						newElems.set(n - i - 1, elem2);
					}
				}
				viewer.setInput(newElems);
				updateMoveButtons(upButton, downButton, table);
				updateWizardContext();
			}
		});
		// The default drag-and-drop listener reorders the rows; afterwards the button state and
		// the context are refreshed, just as after Up and Down.
		StructuredViewerDNDManager.addDNDListener(viewer, DND.DROP_MOVE,
				new StructuredViewerDNDManager.DefaultListener() {
					public void drop(Widget targetWidget, ISelection selection, StructuredViewer viewer) {
						super.drop(targetWidget, selection, viewer);
						updateMoveButtons(upButton, downButton, table);
						updateWizardContext();
					}
				});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateMoveButtons(upButton, downButton, table);
			}
		});
		selectAllButton = DialogUtils.createButton(rightPanel, "Select All");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		selectAllButton.setLayoutData(gd);
		selectAllButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Calling setChecked on table items fires no check-state event, so each bulk
				// button calls updateWizardContext itself.
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].setChecked(true);
				}
				updateWizardContext();
			}
		});
		deselectAllButton = DialogUtils.createButton(rightPanel, "Deselect All");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		deselectAllButton.setLayoutData(gd);
		deselectAllButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					items[i].setChecked(false);
				}
				updateWizardContext();
			}
		});

		deselectDerivedButton = DialogUtils.createButton(rightPanel,
				"Deselect Derived");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		deselectDerivedButton.setLayoutData(gd);
		deselectDerivedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only unchecks derived items and leaves every other check state as it is. Index i
				// of the table items and viewer.getElementAt(i) refer to the same row.
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					Object obj = viewer.getElementAt(i);
					if (obj instanceof FieldItem) {
						FieldItem fieldItem = (FieldItem) obj;
						if (DomainModelHelper.isDerived(fieldItem.element)) {
							items[i].setChecked(false);
						}
					}
				}
				updateWizardContext();
			}
		});
		selectAttributesButton = DialogUtils.createButton(rightPanel,
				"Select Attributes");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		selectAttributesButton.setLayoutData(gd);
		selectAttributesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checks every attribute item and leaves role items unchanged.
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					Object obj = viewer.getElementAt(i);
					if (obj instanceof FieldItem) {
						FieldItem fieldItem = (FieldItem) obj;
						if (fieldItem.element instanceof IAttribute) {
							items[i].setChecked(true);
						}
					}
				}
				updateWizardContext();
			}
		});
		deselectRolesButton = DialogUtils.createButton(rightPanel,
				"Select Roles");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = SWT.BEGINNING;
		deselectRolesButton.setLayoutData(gd);
		deselectRolesButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checks every association-role item and leaves attribute items unchanged.
				TableItem[] items = table.getItems();
				for (int i = 0; i < items.length; i++) {
					Object obj = viewer.getElementAt(i);
					if (obj instanceof FieldItem) {
						FieldItem fieldItem = (FieldItem) obj;
						if (fieldItem.element instanceof IAssociationRole) {
							items[i].setChecked(true);
						}
					}
				}
				updateWizardContext();
			}
		});

		Composite bottomPanel = new Composite(topComponent, SWT.NONE);
		gd = new GridData(GridData.GRAB_HORIZONTAL);
		gd.horizontalSpan = 2;
		bottomPanel.setLayoutData(gd);
		bottomPanel.setLayout(new GridLayout(2, true));
		// Its state is published as "preloadFields" on each toggle and on every other context
		// update.
		preloadFieldsCheck = DialogUtils.createCheckButton(bottomPanel,
				"Mark new fields as preloaded");
		gd = new GridData(GridData.FILL_VERTICAL);
		gd.horizontalSpan = 2;
		gd.heightHint = 20;
		preloadFieldsCheck.setLayoutData(gd);
		preloadFieldsCheck.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateWizardContext();
			}
			
		});
		setControl(topComponent);
		applyFont(topComponent, getFont());
		// The help context id is derived from this class's simple name.
		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(
						topComponent,
						"com.cyderex.ide.ui." + getClass().getSimpleName());
	}

	/**
	 * Disables Up when the first row is among the selected rows, disables Down when the last row
	 * is, and disables both on an empty selection.
	 */
	private void updateMoveButtons(Button upButton, Button downButton,
			Table table) {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		if (selection.size() > 0) {
			upButton.setEnabled(!selection.toList().contains(
					viewer.getElementAt(0)));
			downButton
					.setEnabled(!selection.toList().contains(
							viewer.getElementAt(table.getItemCount() - 1)));
		} else {
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		}
	}

	/**
	 * Collects checked rows in current table order, so the reordering done by the user becomes the
	 * order of "fieldItems". A new list object replaces the previous one on each call.
	 */
	private void updateWizardContext() {
		List<FieldItem> fieldItems = new ArrayList<FieldItem>();
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {
				fieldItems.add((FieldItem) viewer.getElementAt(i));
			}
		}
		wizardContext.put("fieldItems", fieldItems);
		wizardContext.put("preloadFields", preloadFieldsCheck.getSelection());
		setPageComplete(!fieldItems.isEmpty());
	}

	/**
	 * Builds the candidate rows in this order: items already in the context, then eligible
	 * attributes in class order, then eligible roles sorted by label. Every row is checked except
	 * key elements.
	 */
	private void fillElementsTable() {
		// The list stored by an earlier updateWizardContext is reused and appended to, so items
		// chosen on a previous visit keep their order at the top.
		List<FieldItem> fieldItems = (List<FieldItem>) wizardContext
				.get("fieldItems");
		if (fieldItems == null) {
			fieldItems = new ArrayList<FieldItem>();
		}
		// get existing fields
		Set<String> attrFields = new HashSet<String>();
		Set<String> role1NFields = new HashSet<String>();
		Set<String> roleNNFields = new HashSet<String>();
		Set<String> dataModelIds = new HashSet<String>();
		for (IMFElement field : viewComponent.selectElements("Field")) {
			attrFields.add(normalize(field.valueOf("@name")));
			dataModelIds.add(field.valueOf("@attribute"));
		}
		// A SelectionField can be bound to an attribute or to a role, so both of its ids count as
		// taken.
		for (IMFElement field : viewComponent.selectElements("SelectionField")) {
			role1NFields.add(normalize(field.valueOf("@name")));
			dataModelIds.add(field.valueOf("@attribute"));
			dataModelIds.add(field.valueOf("@role"));
		}
		for (IMFElement field : viewComponent
				.selectElements("MultiSelectionField")) {
			roleNNFields.add(normalize(field.valueOf("@name")));
			dataModelIds.add(field.valueOf("@role"));
		}

		List<IMFElement> temp = new ArrayList<IMFElement>();
		IDomainClass dClass = (IDomainClass) wizardContext.get("class");
		List<IAttribute> attributeList = new ArrayList<IAttribute>();
		// The class's optional "@attributeOrder" is a space-separated list of ids; ids that do not
		// resolve are skipped. Attributes not listed are then appended in getAllAttributeList
		// order, and the contains check keeps each attribute once.
		if (!StringUtils.isBlank(dClass.valueOf("@attributeOrder"))) {
			String[] ids = StringUtils.split(dClass.valueOf("@attributeOrder"), " ");
			for (String attrId : ids) {
				IAttribute attr = (IAttribute) dClass.getElementById(attrId);
				if (attr != null) {
					attributeList.add(attr);
				}
			}
		}
		for (IAttribute attribute : dClass.getAllAttributeList()) {
			if (!attributeList.contains(attribute)) {
				attributeList.add(attribute);
			}
		}
		for (IAttribute attribute : attributeList) {
			if (acceptAttribute(attribute, attrFields, role1NFields)
					&& !dataModelIds.contains(attribute.valueOf("@id"))) {
				temp.add(attribute);
			}
		}
		// Roles are sorted case-insensitively by label, while attributes keep model order; the
		// roles are then placed after the attributes.
		List<IAssociationRole> roles = new ArrayList<IAssociationRole>();
		for (IAssociationRole role : DomainClassHelper
				.getAllOutgoingAssociationRoles(dClass)) {
			if (acceptRole(role, role1NFields, roleNNFields)
					&& !dataModelIds.contains(role.valueOf("@id"))) {
				roles.add(role);
			}
		}
		Collections.sort(roles, WebMLCaseInsensitiveLabelComparator.INSTANCE);
		temp.addAll(roles);
		// Drops candidates already wrapped by a reused FieldItem, so showing the page again adds
		// no duplicate rows.
		for (FieldItem fieldItem : fieldItems) {
			temp.remove(fieldItem.element);
		}

		// Chooses the field tag. An attribute with an XSD enumeration becomes a SelectionField,
		// any other attribute a Field, and an attribute with an XSD fixed value is marked not
		// modifiable. A role with maxCard "N" becomes a MultiSelectionField only if the unit's top
		// plugin type has that sub-type; otherwise the role is dropped. Any other role becomes a
		// SelectionField.
		for (IMFElement element : temp) {
			if (element instanceof IAttribute) {
				String tag = isEnumerationAttribute((IAttribute) element) ? "SelectionField"
						: "Field";
				FieldItem fieldItem = new FieldItem(tag, element, viewComponent,
						componentsProjectType);
				fieldItem
						.setModifiable(!isFixedValue((IAttribute) element));
				fieldItems.add(fieldItem);
			} else if (element instanceof IAssociationRole) {
				if (element.valueOf("@maxCard").equals("N")) {
					if (UnitHelper.getTopPluginType(viewComponent,
							componentsProjectType).getSubPluginType(
							"MultiSelectionField") != null) {
						fieldItems.add(new FieldItem("MultiSelectionField",
								element, viewComponent, componentsProjectType));
					}
				} else {
					fieldItems.add(new FieldItem("SelectionField", element,
							viewComponent, componentsProjectType));
				}
			}
		}

		if (fieldItems.isEmpty()) {
			setMessage("No fields to add has been found for the selected class.",
					WizardPage.WARNING);
		} else {
			setMessage(null);
		}

		// Clears the rows and then sets the list as input, so the table mirrors fieldItems index
		// for index.
		this.table.removeAll();
		viewer.setInput(fieldItems);

		// check all available non-key elements
		TableItem[] tableItems = this.table.getItems();
		boolean derivedElementsFound = false;
		// Relies on row i matching fieldItems.get(i), which holds because ArrayContentProvider
		// keeps list order and no sorter is set. Check states are reset on every visit: only
		// elements whose "@key" is "true" start unchecked.
		for (int i = 0; i < tableItems.length; i++) {
			FieldItem fieldItem = fieldItems.get(i);
			if (DomainModelHelper.isDerived(fieldItem.element)) {
				derivedElementsFound = true;
			}
			tableItems[i]
					.setChecked(!"true".equals(fieldItem.element.valueOf("@key")));
		}

		// Deselect Derived is enabled only when some row holds a derived element.
		deselectDerivedButton.setEnabled(derivedElementsFound);
	}

	/**
	 * Rejects an attribute whose normalized name equals that of an existing Field or
	 * SelectionField, so "first_name" clashes with a field called "First Name".
	 */
	private boolean acceptAttribute(IAttribute attribute,
			Set<String> attrFields, Set<String> role1NFields) {
		String attrName = normalize(attribute.valueOf("@name"));
		if (attrFields.contains(attrName)) {
			return false;
		}
		return !role1NFields.contains(attrName);
	}

	/**
	 * Rejects a role when a field of the same kind already carries its name. It also compares the
	 * target class name: when "enableMultipleCardFields" is Boolean.TRUE and the role is
	 * many-valued, that name is checked against MultiSelectionField names, and otherwise against
	 * SelectionField names.
	 */
	private boolean acceptRole(IAssociationRole role, Set<String> role1NFields,
			Set<String> roleNNFields) {
		String roleName = normalize(role.valueOf("@name"));
		boolean isMany = role.valueOf("@maxCard").equals("N");
		// && binds tighter than ||, so this reads as (single-valued and named like a
		// SelectionField) or (many-valued and named like a MultiSelectionField).
		if (!isMany && role1NFields.contains(roleName) || isMany
				&& roleNNFields.contains(roleName)) {
			return false;
		}
		IDomainClass targetEntity = role.getTargetDomainClass();
		String targetEntityName = normalize(targetEntity.valueOf("@name"));
		if (Boolean.TRUE.equals(wizardContext.get("enableMultipleCardFields"))
				&& isMany) {
			return !roleNNFields.contains(targetEntityName);
		} else {
			return !role1NFields.contains(targetEntityName);
		}
	}

	private boolean isEnumerationAttribute(IAttribute attribute) {
		try {
			String xsdElementName = attribute.valueOf("@wrxsd:element");
			if (StringUtils.isBlank(xsdElementName)) {
				return false;
			}
			IXsdProvider xsdProvider = (IXsdProvider) attribute
					.getElementById(attribute.valueOf("../@wrxsd:provider"));
			if (xsdProvider == null) {
				return false;
			}
			XmlSchemaCollection schemas = XsdProviderHelper
					.getSchemaCollection(xsdProvider);
			if (schemas == null) {
				return false;
			}
			XmlSchemaObject xmlSchemaObject = XsdMapping.getClassMappedObject(
					attribute.valueOf("../@wrxsd:type"), schemas);
			if (!(xmlSchemaObject instanceof XmlSchemaComplexType)) {
				return false;
			}
			XmlSchemaType schemaType = XsdMapping.getXmlSchemaType(
					(XmlSchemaComplexType) xmlSchemaObject,
					attribute.valueOf("@wrxsd:element"), schemas);
			if (!(schemaType instanceof XmlSchemaSimpleType)) {
				return false;
			}
			if (XsdHelper
					.getEnumerationValues((XmlSchemaSimpleType) schemaType) != null) {
				return true;
			}
			return false;
		} catch (Exception e) {
			Logs.logError(e,
					"Unable to verify the presence of an enumeration restiction",
					WRUIPlugin.getDefault().getBundle());
			return false;
		}
	}

	/**
	 * Uses the same lookup chain as isEnumerationAttribute, but reads the schema element or
	 * attribute itself. It returns true only when that element or attribute has a non-blank fixed
	 * value; failures are logged and give false.
	 */
	private boolean isFixedValue(IAttribute attribute) {
		try {
			String xsdElementName = attribute.valueOf("@wrxsd:element");
			if (StringUtils.isBlank(xsdElementName)) {
				return false;
			}
			IXsdProvider xsdProvider = (IXsdProvider) attribute
					.getElementById(attribute.valueOf("../@wrxsd:provider"));
			if (xsdProvider == null) {
				return false;
			}
			XmlSchemaCollection schemas = XsdProviderHelper
					.getSchemaCollection(xsdProvider);
			if (schemas == null) {
				return false;
			}
			XmlSchemaObject xmlSchemaObject = XsdMapping.getClassMappedObject(
					attribute.valueOf("../@wrxsd:type"), schemas);
			if (!(xmlSchemaObject instanceof XmlSchemaComplexType)) {
				return false;
			}
			XmlSchemaObject object = XsdMapping.getXmlSchemaObject(
					(XmlSchemaComplexType) xmlSchemaObject,
					attribute.valueOf("@wrxsd:element"), schemas);
			if (object instanceof XmlSchemaElement) {
				return !StringUtils.isBlank(((XmlSchemaElement) object).getFixedValue());
			} else if (object instanceof XmlSchemaAttribute) {
		            return !StringUtils.isBlank(((XmlSchemaAttribute) object).getFixedValue());
			}
			return false;
		} catch (Exception e) {
			Logs.logError(e,
					"Unable to verify the presence of an enumeration restiction",
					WRUIPlugin.getDefault().getBundle());
			return false;
		}
	}

	/**
	 * Gathers every character that is not an ASCII letter or digit into a separator set, splits on
	 * those characters, and joins the pieces with nothing between them, then upper-cases the
	 * result. For example, "first_name" gives separators "_", pieces ["first","name"], and then
	 * "FIRSTNAME".
	 */
	private String normalize(String string) {
		String sep = CharSetUtils.delete(string, "a-zA-Z0-9");
		String[] words = StringUtils.split(string, sep);
		string = StringUtils.join(words);
		return string.toUpperCase();
	}

	/**
	 * Rebuilds the rows and republishes the context before each show. Page completeness is then
	 * correct at once, and changes made on earlier pages, such as a new "class", are picked up.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			fillElementsTable();
			updateWizardContext();
		}
		super.setVisible(visible);
	}

	/**
	 * Walks the whole control tree depth-first, so every nested widget gets the page font.
	 */
	private static void applyFont(Control control, Font font) {
		control.setFont(font);
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();
			for (int i = 0; i < children.length; i++) {
				applyFont(children[i], font);
			}
		}
	}
}
