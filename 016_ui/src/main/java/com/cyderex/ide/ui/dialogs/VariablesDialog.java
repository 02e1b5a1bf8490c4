/*
 * Runs a modal editor for the variables of one variable holder, working on detached VarInfo copies
 * rather than on the model. The constructor copies each IVariable into the dialogInput set and
 * gathers the ids a variable may point at. createSelectionComponent builds a sorted name table and
 * a PropertyPanel, and table selection feeds the panel, which writes each edit straight into the
 * selected VarInfo. Choosing a component opens a tree dialog backed by _TreeContentProvider, and
 * the component then decides which parameters the combo offers. On OK, computeResult hands back
 * every VarInfo in the set; nothing here writes to the model.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.eclipse.ui.dialogs.StackLayoutHelper;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.swt.CCombo2;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.VariableHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IActionContainer;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IAlternativeContainer;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IInputPortDefinition;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModuleContainer;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IPageContainer;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.IScreenContainer;
import com.cyderex.ide.model.IScreenSetContainer;
import com.cyderex.ide.model.IToolbarContainer;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IVariableHolder;
import com.cyderex.ide.model.IViewComponentContainer;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.model.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

@SuppressWarnings("restriction")
public final class VariablesDialog extends SelectionStatusDialog {

	/**
	 * Turns a parameter holder into its display text through the shared label provider;
	 * reloadParameterCombo passes it to VariableHelper.getParameterInfoList.
	 */
	public static final Function<IParameterHolder,String> PARAMETER_HOLDER_NAME_PROVIDER = 
		new Function<IParameterHolder,String>() {

		@Override
		public String apply(IParameterHolder input) {
			return WebMLElementLabelProvider.INSTANCE
				.getText(input);
		}
	};

	/**
	 * Working copies shown by the table; New adds to it, Remove takes from it, nameChanged renames
	 * inside it, and computeResult returns all of it.
	 */
	private Set<VarInfo> dialogInput;

	/**
	 * The one selected row, or null when no row or several rows are selected; the table selection
	 * listener keeps it current.
	 */
	private VarInfo selectedVarInfo;

	private TableViewer tableViewer;
	private final IVariableHolder fVariableHolder;

	/**
	 * Ids gathered in the constructor and read only by updateUI_ComponentId, which shows a
	 * component outside this set in the error colour.
	 */
	private Set<String> availablePageComponentIds;

	private IMFIdProvider idProvider;

	/**
	 * Ids already handed out by getFreeVarName while this dialog is open, so that repeated New
	 * presses are not given the same id.
	 */
	private Set<String> usedIds;

	public VariablesDialog(Shell parent, IVariableHolder variableHolder) {
		super(parent);
		this.fVariableHolder= variableHolder;
		// The holder must already have a root element, because the id provider comes from it.
		idProvider= variableHolder.getRootElement().getIdProvider();
		usedIds= Sets.newHashSet();

		setTitle("Variables"); //$NON-NLS-1$

		// Adds resizing to the default shell style so the table and property panel can grow.
		setShellStyle(getShellStyle() | SWT.RESIZE);

		dialogInput= Sets.newHashSet();

		// One VarInfo per existing variable; each copy also records whether its variable sits on a
		// hybrid module's content page.
		for (IVariable var : variableHolder.getVariableList())
			dialogInput.add(new VarInfo(var));

		this.availablePageComponentIds= Sets.newHashSet();
		// Each page component contributes its "@id" attribute value.
		for (IPageComponent pageComponent : WebModelHelper
			.getAllPageComponents(variableHolder))
			this.availablePageComponentIds.add(pageComponent
				.valueOf("@id"));
		// On a hybrid module's content page, the module's input port definitions can be chosen too.
		if (variableHolder instanceof IPage) {
			IModuleDefinition<?> moduleDefinition= WebModelHelper
				.getAncestorOrSelfModuleDefinition(variableHolder);
			// The content page is compared by reference, so the holder must be that same page
			// object.
			if (moduleDefinition instanceof IHybridModuleDefinition
				&& ((IHybridModuleDefinition) moduleDefinition).getContentPage() == variableHolder)
				for (IMFElement port : ((IHybridModuleDefinition) moduleDefinition)
					.getInputPortDefinitionList())
					this.availablePageComponentIds.add(port.valueOf("@id"));
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// page area
		Composite area= (Composite) super.createDialogArea(parent);

		// page component
		Composite selComponent= createSelectionComponent(area);
		// Lets the selection component take all spare room in the dialog area.
		GridData gd= new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace= true;
		gd.grabExcessVerticalSpace= true;
		selComponent.setLayoutData(gd);

		// Error statuses from nameChanged appear on the status line, shown above the buttons.
		setStatusLineAboveButtons(true);

		return area;
	}

	/**
	 * Builds a two-column grid: a header label, the table with its New and Remove buttons, a
	 * "Properties:" label and the property panel. Order matters: the panel exists before the
	 * selection listener is registered, and selectFirstVarInfo runs last so that the panel
	 * receives the first row.
	 */
	private Composite createSelectionComponent(Composite parent) {
		Composite composite= DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.numColumns= 2;
		layout.marginHeight= 0;
		layout.marginWidth= 0;
		composite.setLayout(layout);

		Label label= new Label(composite, SWT.NONE);
		label.setText("Create, edit, or remove variables " //$NON-NLS-1$
			+ " for '" + WebMLElementLabelProvider.INSTANCE.getText(fVariableHolder) + "':"); //$NON-NLS-1$ //$NON-NLS-2$
		GridData gd= new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace= true;
		gd.horizontalSpan= 2;
		label.setLayoutData(gd);

		Table table= new Table(composite, SWT.MULTI | SWT.H_SCROLL
			| SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		gd= new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace= true;
		// Eighty characters wide; the single column reuses this width so names fill the table.
		int widthHint= DialogUtils.convertWidthInCharsToPixels(composite, 80);
		gd.widthHint= widthHint;
		gd.heightHint= DialogUtils.convertHeightInCharsToPixels(composite, 8);
		table.setLayoutData(gd);

		TableColumn column= new TableColumn(table, SWT.LEFT, 0);
		column.setWidth(widthHint);

		tableViewer= new TableViewer(table);
		tableViewer.setContentProvider(new ArrayContentProvider());
		// Rows sort by name with String.compareTo, which is case-sensitive, so "B" comes before
		// "a"; any other element types fall back to the default comparison.
		tableViewer.setComparator(new ViewerComparator() {

			@Override
			@SuppressWarnings("unused")
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof VarInfo && e2 instanceof VarInfo) {
					VarInfo v1= (VarInfo) e1;
					VarInfo v2= (VarInfo) e2;

					return v1.getName().compareTo(v2.getName());
				}

				return super.compare(viewer, e1, e2);
			}

		});
		tableViewer.setLabelProvider(new TableLabelProvider());
		// A double-click confirms the dialog, like Enter in the key listener below.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				okPressed();
			}

		});

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Only Enter, reported as a carriage return, closes the dialog; other keys are
				// ignored.
				if (e.character == SWT.CR)
					okPressed();
			}
		});

		// The viewer now exists, so this fills the table with the initial copies.
		reloadTableViewer();

		Composite buttonsComposite= new Composite(composite, SWT.NONE);
		gd= new GridData(GridData.FILL_VERTICAL);
		buttonsComposite.setLayoutData(gd);
		layout= new GridLayout();
		layout.marginWidth= 0;
		layout.marginHeight= 0;
		buttonsComposite.setLayout(layout);

		final Button newButton= DialogUtils.createButton(buttonsComposite,
			" New... "); //$NON-NLS-1$
		gd= new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment= SWT.BEGINNING;
		newButton.setLayoutData(gd);

		final Button removeButton= DialogUtils.createButton(buttonsComposite,
			" Remove "); //$NON-NLS-1$
		gd= new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment= SWT.BEGINNING;
		removeButton.setLayoutData(gd);
		// Stays disabled until the selection listener sees at least one selected row.
		removeButton.setEnabled(false);

		final Label label2= new Label(composite, SWT.NONE);
		label2.setText("Properties:"); //$NON-NLS-1$
		gd= new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace= true;
		gd.horizontalSpan= 2;
		gd.verticalIndent= 15;
		label2.setLayoutData(gd);

		// properties
		final PropertyPanel propPanel= new PropertyPanel();
		Composite panelContainer= propPanel.createComposite(composite);
		gd= new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace= true;
		gd.horizontalSpan= 2;
		panelContainer.setLayoutData(gd);

		// listeners
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// Remove works on any non-empty selection, including several rows; the panel edits
				// only when exactly one row is selected and otherwise gets null, which shows its
				// placeholder card.
				IStructuredSelection selection= (IStructuredSelection) tableViewer
					.getSelection();
				removeButton.setEnabled(!selection.isEmpty());

				selectedVarInfo= null;
				if (selection.size() == 1) {
					selectedVarInfo= (VarInfo) selection.getFirstElement();
				}

				propPanel.setVarInfo(selectedVarInfo);
			}

		});

		newButton.addSelectionListener(new SelectionAdapter() {

			@SuppressWarnings("unused")
			public void widgetSelected(SelectionEvent e) {
				// A new entry starts with empty fields and a generated free name; selecting it
				// with reveal set scrolls it into view and, through the selection listener, loads
				// it into the panel.
				VarInfo info= new VarInfo();

				info.setName(getFreeVarName());

				dialogInput.add(info);
				reloadTableViewer();
				tableViewer.setSelection(new StructuredSelection(info), true);
			}

		});

		removeButton.addSelectionListener(new SelectionAdapter() {

			@SuppressWarnings("unused")
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection selection= (IStructuredSelection) tableViewer
					.getSelection();

				if (!selection.isEmpty()) {
					// Removes every selected entry, then selects the first remaining row, or
					// clears the selection when the set is empty.
					dialogInput.removeAll(selection.toList());
					reloadTableViewer();
					selectFirstVarInfo();
				}
			}

		});

		// Because the listener is already registered, this also fills the panel for the first row.
		selectFirstVarInfo();

		// The help context id is the plugin prefix plus the simple class name, here
		// "com.cyderex.ide.ui.VariablesDialog".
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite,
			"com.cyderex.ide.ui." + getClass().getSimpleName());

		return composite;
	}

	/**
	 * Picks the first row in table order, which is name order, not set order; the check reads the
	 * set but indexes the table, so the table must already reflect dialogInput.
	 */
	private void selectFirstVarInfo() {
		if (!dialogInput.isEmpty()) {
			tableViewer.setSelection(
				new StructuredSelection(
						tableViewer.getTable().getItems()[0].getData()),
				true);
		} else
			tableViewer.setSelection(StructuredSelection.EMPTY);
	}

	/**
	 * Does nothing until createSelectionComponent has assigned the viewer.
	 */
	private void reloadTableViewer() {
		if (tableViewer != null) {
			tableViewer.setInput(dialogInput);
			tableViewer.refresh();
		}
	}

	/**
	 * Returns an error message, or null when the name is acceptable. Checks run in order: blank,
	 * already used (compared after trimming), then characters of the untrimmed text, so " a" fails
	 * on its space. Each character only has to be a Java identifier part, so "my var" is rejected
	 * while "x1" and "1x" pass if unused.
	 */
	private String isValidName(String name) {
		//required name
		if (name == null || name.trim().equals("")) //$NON-NLS-1$
			return "Name cannot be empty";

		Set<String> names= getAlreadyUsedNames();
		if (names.contains(name.trim()))
			return "Name already used";

		// name contains invalid character
		for (char ch : name.toCharArray()) {
			if (!Character.isJavaIdentifierPart(ch))
				return "Name contains invalid characters";
		}
		return null;
	}

	private Set<String> getAlreadyUsedNames() {
		// used names
		Set<String> names= new HashSet<String>();
		for (VarInfo var : dialogInput) {
			names.add(var.getName());
		}
		if (!(fVariableHolder instanceof IMasterContainer)
			&& !fVariableHolder.valueOf("@ignoreMasterContainer") //$NON-NLS-1$
				.equals("true")) {
			IMasterContainer masterContainer= WebModelHelper
				.getMasterContainer(fVariableHolder);
			if (masterContainer != null) {
				for (IVariable var : masterContainer.getVariableList()) {
					names.add(var.valueOf("@name"));
				}
				return names;
			}
		}
		return names;
	}

	/**
	 * Asks the id provider for a free variable id under the holder's id, records it in usedIds,
	 * and keeps the part after the last path separator, or the whole id when that part is empty.
	 * If the result clashes with a used name, "_0", "_1" and so on are appended until it does not;
	 * for example, a taken "var1" becomes "var1_0".
	 */
	private String getFreeVarName() {
		String id= idProvider.getFirstFreeId(
			fVariableHolder.valueOf("@id"),
			IVariable.class,
			usedIds,
			false).idValue;
		usedIds.add(id);
		id= StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(id,
			Constants.ID_SEPARATOR_PATH), id);
		String s= id;
		int cnt= 0;
		Set<String> names= getAlreadyUsedNames();
		while (names.contains(s)) {
			s= id + '_' + cnt++;
		}
		return s;
	}

	/**
	 * The result is every working copy, not only the selected one, in the set's iteration order.
	 */
	protected void computeResult() {
		setSelectionResult(dialogInput.toArray(new VarInfo[0]));
	}

	/**
	 * Returns the last single-row selection, or null.
	 */
	public VarInfo getSelectedVarInfo() {
		return selectedVarInfo;
	}

	/**
	 * Renders the single column as the variable name with no image; the column index is ignored.
	 */
	private static final class TableLabelProvider extends LabelProvider
		implements
		ITableLabelProvider {

		public TableLabelProvider() {
			super();
		}

		public String getColumnText(Object element, int columnIndex) {
			VarInfo info= (VarInfo) element;

			return info.getName();
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

	}

	/**
	 * Images come from the shared model label provider; model elements with an empty label show
	 * "-", and anything else, null included, gets an empty text.
	 */
	private static final ILabelProvider DIALOG_LABEL_PROVIDER= new LabelProvider() {

		@Override
		public Image getImage(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		}

		@Override
		public String getText(Object element) {
			String label= "";
			if (element instanceof IMFElement) {
				label= WebMLElementLabelProvider.INSTANCE
					.getText(element);
				label= StringUtils.defaultIfEmpty(label, "-");
			}
			return label;
		}

	};

	/**
	 * Computes the whole component tree once in its constructor and then answers getChildren and
	 * getParent from two maps, so later model changes are not seen. The variable holder is the
	 * tree's input, so getElements returns the holder's children.
	 */
	private static final class _TreeContentProvider implements
			ITreeContentProvider {

		private final Comparator<Object> CHILDREN_COMPARATOR= WebMLTreeChildrenComparator.INSTANCE;

		/**
		 * When set, the holder's own children also include the input port definitions of its
		 * hybrid module.
		 */
		private final boolean variableBelongsToContentPage;

		private final Map<Object,Object[]> childrenMap= Maps.newHashMap();

		private final Map<Object,Object> parentMap= Maps.newHashMap();

		private final IVariableHolder variableHolder;

		public _TreeContentProvider(boolean variableBelongsToContentPage,
				IVariableHolder variableHolder) {
			this.variableBelongsToContentPage= variableBelongsToContentPage;
			this.variableHolder= variableHolder;
			this.fillMaps(this.variableHolder);
		}

		/**
		 * Walks the tree depth-first from the given element, storing each element's sorted
		 * children and each child's parent. When the flag is set, the ancestor-or-self generic
		 * module definition of the holder must be a hybrid module definition, or the cast fails.
		 */
		private void fillMaps(IMFElement element) {
			List<IMFElement> children= this.computeChildren(element);
			if (element == variableHolder
				&& variableBelongsToContentPage) {
				IHybridModuleDefinition hybridModuleDefinition= (IHybridModuleDefinition) WebModelHelper
					.getAncestorOrSelfGenericModuleDefinition(element);
				children.addAll(hybridModuleDefinition
					.getInputPortDefinitionList());
			}
			// Sorted again because the input ports are appended after computeChildren has already
			// sorted.
			Collections.sort(children,
				this.CHILDREN_COMPARATOR);
			this.childrenMap.put(element,
				children.toArray(new IMFElement[0]));
			for (IMFElement child : children) {
				this.parentMap.put(child,
					element);
				this.fillMaps(child);
			}
		}

		/**
		 * Only panel-like elements and alternatives have children; any other element is a leaf.
		 * Pages and content module definitions are cast to action and module containers, so they
		 * must implement both.
		 */
		public List<IMFElement> computeChildren(Object parentElement) {
			List<IMFElement> children= Lists.newArrayList();
			if (parentElement instanceof IGenericPanelLike) {
				if (parentElement instanceof IViewComponentContainer) {
					children.addAll(((IViewComponentContainer) parentElement)
						.getPluginComponentList());
				}
				if (parentElement instanceof IPage
					|| parentElement instanceof IContentModuleDefinition) {
					children
						.addAll(((IActionContainer) parentElement)
							.getActionList());
					children
						.addAll(((IModuleContainer) parentElement)
							.getModuleList());
				}
				if (parentElement instanceof IContentModuleDefinition) {
					children
						.addAll(((IContentModuleDefinition) parentElement)
							.getInputPortDefinitionList());
				}
				if (parentElement instanceof IAlternativeContainer) {
					children
						.addAll(((IAlternativeContainer) parentElement)
							.getAlternativeList());
				}
				if (parentElement instanceof IPageContainer) {
					children.addAll(((IPageContainer) parentElement)
						.getPageList());
				}
				if (parentElement instanceof IScreenSetContainer) {
					children
						.addAll(((IScreenSetContainer) parentElement)
							.getScreenSetList());
				}
				if (parentElement instanceof IScreenContainer) {
					children.addAll(((IScreenContainer) parentElement)
						.getScreenList());
				}
				if (parentElement instanceof IToolbarContainer) {
					children.addAll(((IToolbarContainer) parentElement)
						.getToolbarList());
				}
			}
			else if (parentElement instanceof IAlternative) {
				IAlternative alternative= (IAlternative) parentElement;
				children.addAll(alternative.getPageList());
			}
			Collections.sort(children, this.CHILDREN_COMPARATOR);
			return children;
		}

		public Object[] getChildren(Object parentElement) {
			// An element not reached by fillMaps has no entry and gets an empty array.
			Object[] children= this.childrenMap.get(parentElement);
			if (children == null)
				return new Object[0];
			return children;
		}

		public Object getParent(Object element) {
			return this.parentMap.get(element);
		}

		public boolean hasChildren(Object element) {
			Object[] children= this.getChildren(element);
			if (children != null && children.length > 0)
				return true;
			return false;
		}

		/**
		 * The input element is the holder, so the roots shown are its precomputed children.
		 */
		public Object[] getElements(Object inputElement) {
			return this.getChildren(inputElement);
		}

		public void dispose() {}

		public void inputChanged(Viewer viewer,
				Object oldInput,
				Object newInput) {}

	}

	/**
	 * Editable copy of one variable. The setters turn null into "" and trim every field except
	 * value. equals compares name, component id, parameter and value, but not the content-page
	 * flag.
	 */
	public static class VarInfo {

		private String name;

		private String pageComponentId;

		private String param;

		private String value;

		/**
		 * Set only by the IVariable constructor; the blank constructor leaves it false, so the
		 * chooser for a new entry never lists input ports.
		 */
		private boolean variableBelongsToContentPage;

		public VarInfo(IVariable variable) {
			this.setName(variable.valueOf("@name"));
			this.setPageComponentId(variable.getPageComponentId());
			this.setParam(variable.valueOf("@parameter"));
			this.setValue(variable.valueOf("@value"));
			this.variableBelongsToContentPage= belongsToContentPage(variable);
		}

		/**
		 * True only when the variable's parent is a page and that page is, by reference, the
		 * content page of its ancestor-or-self hybrid module definition.
		 */
		public static boolean belongsToContentPage(@Nonnull IVariable variable) {
			IMFElement parent= variable.getParentElement();
			if (!(parent instanceof IPage))
				return false;
			IModuleDefinition<?> moduleDefinition= WebModelHelper
				.getAncestorOrSelfModuleDefinition(parent);
			if (!(moduleDefinition instanceof IHybridModuleDefinition))
				return false;
			if (((IHybridModuleDefinition) moduleDefinition).getContentPage() == parent)
				return true;
			return false;
		}

		/**
		 * Blank entry used by New; every field starts as "".
		 */
		public VarInfo() {
			this.setName("");
			this.setPageComponentId("");
			this.setParam("");
			this.setValue("");
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			// defaultIfEmpty replaces only null and "", so null gives "", " a " gives "a" and "
			// " gives "" after trimming.
			this.name= StringUtils.defaultIfEmpty(name, "").trim(); //$NON-NLS-1$
		}

		public String getPageComponentId() {
			return pageComponentId;
		}

		public void setPageComponentId(String componentId) {
			this.pageComponentId= StringUtils.defaultIfEmpty(componentId, "")
				.trim(); //$NON-NLS-1$
		}

		public String getParam() {
			return param;
		}

		public void setParam(String param) {
			this.param= StringUtils.defaultIfEmpty(param, "").trim(); //$NON-NLS-1$
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			// Unlike the other setters, the value keeps its surrounding whitespace.
			this.value= StringUtils.defaultIfEmpty(value, ""); //$NON-NLS-1$
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof VarInfo))
				return false;
			VarInfo v1= (VarInfo) obj;

			if (!v1.getName().equals(this.getName()))
				return false;
			if (!v1.getPageComponentId().equals(this.getPageComponentId()))
				return false;
			if (!v1.getParam().equals(this.getParam()))
				return false;
			if (!v1.getValue().equals(this.getValue()))
				return false;
			return true;
		}

	}

	/**
	 * Two-card stack: card 0 holds the editor fields and card 1 a placeholder. setVarInfo is the
	 * entry point, and every field edit writes straight into the current varInfo.
	 */
	private class PropertyPanel {

		private VarInfo varInfo;

		private StackLayoutHelper stackLayoutHelper;

		private Text nameText;

		private Label componentNameImage;

		private Label componentNameLabel;

		private CCombo2 parameterCombo;

		private List<VariableHelper.ParameterInfo> paramInfos= new ArrayList<VariableHelper.ParameterInfo>();

		private Text valueText;

		public PropertyPanel() {
			super();
		}

		/**
		 * true shows card 0, the editor, and false shows card 1, because of the panel order passed
		 * in createComposite.
		 */
		private void turn(boolean onFlag) {
			stackLayoutHelper.turnCard(onFlag ? 0 : 1);
		}

		public Composite createComposite(final Composite parent) {
			Composite composite= new Composite(parent, SWT.NONE);
			composite.setFont(parent.getFont());

			// This array order fixes the card indices that turn relies on.
			stackLayoutHelper= new StackLayoutHelper(new Composite[] {
				createPanel(composite), createEmptyPanel(composite)});

			// Starts on the placeholder until a single entry is selected.
			turn(false);

			return composite;
		}

		private Composite createEmptyPanel(final Composite parent) {
			Composite panel= new Composite(parent, SWT.NONE);
			panel.setFont(parent.getFont());
			panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			panel.setLayout(new GridLayout());

			Label label= new Label(panel, SWT.NONE);
			label.setFont(parent.getFont());
			label.setText("Select a single variable"); //$NON-NLS-1$
			label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			return panel;
		}

		private Composite createPanel(final Composite parent) {

			GridData gd= null;
			GridLayout gl= null;

			Composite panel= new Composite(parent, SWT.NONE);
			panel.setFont(parent.getFont());
			gd= new GridData(SWT.FILL, SWT.FILL, true, true);
			panel.setLayoutData(gd);
			// Four columns: label, field, "..." button and clear button; the name, parameter and
			// value fields span the last three.
			gl= new GridLayout(4, false);
			panel.setLayout(gl);

			// name
			Label nameLabel= new Label(panel, SWT.NONE);
			nameLabel.setFont(parent.getFont());
			nameLabel.setText("Name:"); //$NON-NLS-1$

			nameText= new Text(panel, SWT.BORDER);
			nameText.setFont(parent.getFont());
			gd= new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.horizontalSpan= gl.numColumns - 1;
			nameText.setLayoutData(gd);
			// Reacting to modify, key and focus events revalidates the name on every keystroke.
			Listener nameTextListener= new Listener() {

				@SuppressWarnings("unused")
				public void handleEvent(Event event) {
					nameChanged();
				}

			};
			nameText.addListener(SWT.FocusOut, nameTextListener);
			nameText.addListener(SWT.Modify, nameTextListener);
			nameText.addListener(SWT.KeyDown, nameTextListener);
			nameText.addListener(SWT.KeyUp, nameTextListener);

			// component
			Label componentIdLabel= new Label(panel, SWT.NONE);
			componentIdLabel.setFont(parent.getFont());
			componentIdLabel.setText("Component:"); //$NON-NLS-1$
			// component name
			Composite componentNameComp= new Composite(panel, SWT.BORDER);
			componentNameComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, true));
			GridLayout componentNameCompLayout= new GridLayout(2, false);
			componentNameCompLayout.horizontalSpacing= 0;
			componentNameCompLayout.marginLeft= 0;
			componentNameCompLayout.marginHeight= 0;
			componentNameComp.setLayout(componentNameCompLayout);
			componentNameImage= new Label(componentNameComp, SWT.NONE);
			componentNameImage.setFont(parent.getFont());
			gd= new GridData(GridData.FILL_VERTICAL);
			gd.widthHint= 20;
			componentNameImage.setLayoutData(gd);
			componentNameLabel= new Label(componentNameComp, SWT.NONE);
			componentNameLabel.setFont(parent.getFont());
			componentNameLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
				| GridData.GRAB_VERTICAL));
			// components panel button
			Button chooseComponentBtn= new Button(panel, SWT.PUSH);
			chooseComponentBtn.setText("..."); //$NON-NLS-1$
			chooseComponentBtn.setFont(parent.getFont());
			chooseComponentBtn.addSelectionListener(new SelectionAdapter() {

				@SuppressWarnings("unused")
				public void widgetSelected(SelectionEvent e) {
					chooseComponent();
				}

			});
			// components panel reset button
			Button clearComponentBtn= new Button(panel, SWT.PUSH);
			// The image comes from the workbench's shared images.
			clearComponentBtn.setImage(PlatformUI.getWorkbench()
				.getSharedImages().getImage("IMG_TOOL_DELETE"));
			clearComponentBtn.setFont(parent.getFont());
			clearComponentBtn.addSelectionListener(new SelectionAdapter() {

				@SuppressWarnings("unused")
				public void widgetSelected(SelectionEvent e) {
					clearComponent();
				}

			});

			// parameter
			Label parameterLabel= new Label(panel, SWT.NONE);
			parameterLabel.setFont(parent.getFont());
			parameterLabel.setText("Parameter:"); //$NON-NLS-1$

			parameterCombo= new CCombo2(panel, SWT.BORDER);
			parameterCombo.setFont(parent.getFont());
			// Not editable, so the parameter can only be picked from the loaded list.
			parameterCombo.setVisibleItemCount(20);
			parameterCombo.setEditable(false);
			gd= new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.horizontalSpan= gl.numColumns - 1;
			parameterCombo.setLayoutData(gd);
			parameterCombo.addSelectionListener(new SelectionAdapter() {

				@SuppressWarnings("unused")
				public void widgetSelected(SelectionEvent e) {
					// A valid index maps to its label; no selection clears the parameter, since ""
					// matches no label.
					int index= parameterCombo.getSelectionIndex();
					if (index >= 0 && index < parameterCombo.getItemCount()) {
						String newParamLabel= parameterCombo.getItem(index);
						changeParameter(newParamLabel);
					}
					else
						changeParameter("");
				}

			});

			// value
			Label valueLabel= new Label(panel, SWT.NONE);
			valueLabel.setFont(parent.getFont());
			valueLabel.setText("Value:"); //$NON-NLS-1$

			valueText= new Text(panel, SWT.BORDER);
			valueText.setFont(parent.getFont());
			gd= new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.horizontalSpan= gl.numColumns - 1;
			valueText.setLayoutData(gd);

			Listener valueTextListener= new Listener() {

				@SuppressWarnings("unused")
				public void handleEvent(Event event) {
					valueChanged();
				}

			};
			valueText.addListener(SWT.FocusOut, valueTextListener);
			valueText.addListener(SWT.Modify, valueTextListener);
			valueText.addListener(SWT.KeyDown, valueTextListener);
			valueText.addListener(SWT.KeyUp, valueTextListener);

			return panel;
		}

		/**
		 * Clears the component first, then the parameter; null goes through both setters and ends
		 * up as "".
		 */
		private void clearComponent() {
			changeComponentId(null);
			changeParameter(null);
		}

		/**
		 * The chooser returns the current id on cancel, so cancelling changes nothing; picking a
		 * non-component returns "", which clears the component.
		 */
		private void chooseComponent() {
			String currentComponentId= varInfo.getPageComponentId();
			String componentId= chooseComponentId(
					getShell(),
					fVariableHolder,
					currentComponentId,
					varInfo.variableBelongsToContentPage);
			if (!currentComponentId.equals(componentId))
				changeComponentId(componentId);
		}

		/**
		 * Resets the status first so that an earlier error disappears. Nothing happens when the
		 * trimmed text already equals the name. An invalid name leaves the VarInfo unchanged and
		 * shows an error; a valid one is stored and the table reloads so the row moves to its
		 * sorted place.
		 */
		private void nameChanged() {
			updateStatus(OK_STATUS);

			if (varInfo == null)
				return;

			String newName= nameText.getText();
			if (varInfo.getName().equals(newName.trim()))
				return;

			String errMsg= isValidName(newName);
			if (errMsg != null) {
				updateStatus(Statuses.getErrorStatus(null,
					errMsg,
					WRUIPlugin.getDefault().getBundle()));
				return;
			}
			varInfo.setName(newName);

			reloadTableViewer();
		}

		/**
		 * Copies the raw text into the entry on every event, without any checks.
		 */
		private void valueChanged() {
			if (varInfo == null)
				return;

			String newValue= valueText.getText();
			varInfo.setValue(newValue);
		}

		public void setVarInfo(VarInfo varInfo) {
			// Handing in the same entry again leaves the fields untouched.
			if (this.varInfo == varInfo)
				return;

			this.varInfo= varInfo;
			varInfoChanged();
		}

		/**
		 * Switches cards and fills the fields. The combo must be reloaded before
		 * updateUI_Parameter, which turns the stored name into a label through paramInfos. setText
		 * fires the Modify listeners, but varInfo is already set, so nameChanged finds an equal
		 * name and valueChanged stores the same value.
		 */
		private void varInfoChanged() {
			boolean onFlag= varInfo != null;
			turn(onFlag);

			if (onFlag) {
				nameText.setText(varInfo.getName());

				updateUI_ComponentId(varInfo.getPageComponentId());

				reloadParameterCombo(varInfo.getPageComponentId());
				updateUI_Parameter(varInfo.getParam(), true);

				valueText.setText(varInfo.getValue());
			}
			updateStatus(OK_STATUS);
		}

		/**
		 * Looks up the parameter name for the chosen label; an unknown or null label gives "". The
		 * display is then refreshed in forcing mode, so the error colour is never used.
		 */
		private void changeParameter(String newParamLabel) {
			String newParamName= "";
			if (paramInfos != null && newParamLabel != null)
				for (VariableHelper.ParameterInfo info : paramInfos)
					if (newParamLabel.equals(info.label)) {
						newParamName= info.name;
						break;
					}

			if (varInfo.getParam().equals(newParamName))
				return;

			varInfo.setParam(newParamName);

			updateUI_Parameter(varInfo.getParam(), true);
		}

		/**
		 * Shows the label of the parameter named newParamName when paramInfos has one, and the raw
		 * name otherwise. A raw name turns red only when not forcing; for example, after the
		 * component changes, a kept parameter "x" the new component lacks is shown in the error
		 * colour.
		 */
		private void updateUI_Parameter(String newParamName, boolean forcing) {
			VariableHelper.ParameterInfo p= null;
			String newParamLabel= "";
			if (paramInfos != null && newParamName != null)
				for (VariableHelper.ParameterInfo info : paramInfos)
					if (newParamName.equals(info.name)) {
						p= info;
						newParamLabel= p.label;
						break;
					}
			Display display= getShell().getDisplay();
			parameterCombo.setTextForeground(display
				.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			if (p != null) {
				parameterCombo.setText(newParamLabel);
			}
			else {
				parameterCombo.setText(newParamName);
				if (!forcing)
					parameterCombo
						.setTextForeground(JFaceColors.getErrorText(display));
			}
		}

		/**
		 * The stored parameter is kept and rechecked against the new component's list, unforced,
		 * so a mismatch is flagged.
		 */
		private void changeComponentId(String newComponentId) {
			if (varInfo.getPageComponentId().equals(newComponentId))
				return;

			varInfo.setPageComponentId(newComponentId);

			updateUI_ComponentId(newComponentId);

			reloadParameterCombo(newComponentId);

			updateUI_Parameter(varInfo.getParam(), false);
		}

		/**
		 * paramInfos is replaced before the combo is refilled, so combo items follow paramInfos
		 * order. The busy cursor shows while the lookup runs on the current thread.
		 */
		private void reloadParameterCombo(final String newComponentId) {

			BusyIndicator.showWhile(null, new Runnable() {

				public void run() {
					paramInfos= VariableHelper.getParameterInfoList(
						newComponentId,
						fVariableHolder.getRootElement(),
						CouplingDialog.IO_PARAMETER_COMPARATOR,
						PARAMETER_HOLDER_NAME_PROVIDER);

					parameterCombo.removeAll();
					for (VariableHelper.ParameterInfo info : paramInfos) {
						parameterCombo.add(info.label);
					}
				}

			});

		}

		/**
		 * A blank id shows no image and no text. Otherwise the element is looked up by id, a blank
		 * image stands in for a missing icon, and the raw id stands in for an empty label.
		 */
		private void updateUI_ComponentId(String componentId) {
			Image image= null;
			String label= "";
			componentId=StringUtils.defaultIfEmpty(componentId, "").trim();
			if (!componentId.equals("")) { //$NON-NLS-1$
				IMFElement component= fVariableHolder
					.getElementById(componentId);

				image= WebMLElementLabelProvider.INSTANCE.getImage(component);
				if (image == null)
					image= CommonImage.BLANK.get();
				label= DIALOG_LABEL_PROVIDER.getText(component);
				
				{
					// For example, when the id resolves to nothing, the label provider returns ""
					// and the id itself is shown.
					label=StringUtils.defaultIfEmpty(label,componentId);
				}
			}

			Display display= getShell().getDisplay();
			componentNameLabel.setForeground(display
				.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			// An id set on the variable but not among the holder's page components or input port
			// definitions gathered in the constructor is shown in the error colour.
			if (!componentId.equals("")
				&& !availablePageComponentIds.contains(componentId))
				componentNameLabel.setForeground(JFaceColors
					.getErrorText(display));

			componentNameImage.setImage(image);
			componentNameLabel.setText(label);
		}

	}

	/**
	 * Opens a tree chooser rooted at the holder and returns the chosen component id. The return is
	 * "" when the first result fails validation, and currentComponentId when the dialog is
	 * cancelled.
	 */
	public static String chooseComponentId(Shell shell,
			IVariableHolder variableHolder,
			String currentComponentId,
			boolean variableBelongsToContentPage) {
		List<IMFElement> initValue= Lists.newArrayList();
		if (currentComponentId != null && !currentComponentId.equals("")) { //$NON-NLS-1$
			IMFElement elem= variableHolder
				.getElementById(currentComponentId);
			// Builds the path from the holder down to the current component, skipping
			// view-components nodes. For component C under panel P under holder H this gives [P,
			// C]. Reaching null or a web project before H means the component is not under the
			// holder, so the path is cleared.
			while (elem != null && elem != variableHolder) {
				if (!(elem instanceof IViewComponents))
					initValue.add(0, elem);
				elem= elem.getParentElement();
				if (elem == null || elem instanceof IWebProject) {
					initValue= Lists.newArrayList();
					break;
				}
			}
		}

		_TreeContentProvider contentProvider= new _TreeContentProvider(
			variableBelongsToContentPage,
			variableHolder);

		NavigateTreeSelectionDialog selDialog= new NavigateTreeSelectionDialog(
			shell,
			"Component Selection",
			"Choose a component:",
			DIALOG_LABEL_PROVIDER,
			contentProvider,
			variableHolder,
			initValue);
		selDialog.setWidthChars(50);
		// Expands the tree automatically so the initial path can be shown.
		selDialog.setAutoExpandLevel(true);

		// A structured selection of exactly one element is unwrapped and tested; only page
		// components and input port definitions pass, so an empty or multiple selection is
		// rejected.
		Predicate validation= new Predicate() {

			public boolean evaluate(Object object) {
				if (object instanceof IStructuredSelection) {
					IStructuredSelection sSel= (IStructuredSelection) object;

					if (sSel != null && sSel.size() == 1) {
						Object obj= sSel.getFirstElement();
						return evaluate(obj);
					}
				}

				if (object instanceof IPageComponent
					|| object instanceof IInputPortDefinition)
					return true;

				return false;
			}

		};
		selDialog.setSelectionValidation(validation);

		if (selDialog.open() == Window.OK) {
			Object[] res= selDialog.getResult();

			String componentId= "";
			// The first result is checked again, so a non-component yields "".
			if (res != null && res.length > 0 && validation.evaluate(res[0]))
				componentId= ((IMFElement) res[0]).valueOf("@id");
			return componentId;
		}
		return currentComponentId;
	}

	/**
	 * Clears the status line; nameChanged and varInfoChanged pass it to updateStatus.
	 */
	private static final Status OK_STATUS= new Status(IStatus.OK,
		"com.cyderex.ide.ui",
		IStatus.OK,
		"",
		null);
}
