/*
 * Shows a locale's message bundles in two panes: a tree on the left groups bundle entries by area
 * (global, notifications, components, validation rules, model, custom, plus root nodes contributed
 * through I18NExtensionHelper), and a table on the right lists the key and message of each entry
 * under the selected tree node. Which top-level nodes the tree shows depends on the natures of the
 * project that owns the web project. setCurrentLocale rebuilds the tree, restores or picks a
 * selection, then refreshes the table, which derives its rows from the tree selection through
 * computeTableInput. Messages edited in the table are written straight into BundleEntryInfo
 * objects, while custom keys are added, edited and deleted through context menus and a
 * double-click dialog. saveExpandedState records the tree state so the next rebuild restores it
 * instead of selecting the default model node.
 */
package com.cyderex.ide.ui.i18n.dialogs;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.i18n.I18NExtensionHelper;
import com.cyderex.commons.mf.ui.i18n.I18NObjectInfo;
import com.cyderex.commons.mf.ui.i18n.I18NRootNodeInfo;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.ui.ComponentsUI;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.explorer.views.WRExplorerComparator;
import com.cyderex.ide.ui.explorer.views.WRExplorerView;
import com.cyderex.ide.ui.i18n.actions.AddCustomKeyAction;
import com.cyderex.ide.ui.i18n.actions.CopyKeysIntoMessagesAction;
import com.cyderex.ide.ui.i18n.actions.DefineCustomKeysAction;
import com.cyderex.ide.ui.i18n.model.BundleEntryInfo;
import com.cyderex.ide.ui.i18n.model.I18NInfo;
import com.cyderex.ide.ui.i18n.model.LocaleInfo;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class LocaleMessageComposite extends Composite {
	
	/**
	 * Indexed by table column: clicking the Key (0) or Message (1) header installs the matching
	 * comparator, and index 0 is the initial sort. Each one sorts by its own column first and uses
	 * the other of the two columns to break ties.
	 */
	private static final ViewerComparator[] TABLE_VIEWER_COMPARATORS = {
		new TableViewerComparator(0, 2), new TableViewerComparator(1, 2)
	};

	
	/**
	 * Fixed category nodes of the tree. They are compared by identity throughout, so two constants
	 * that share a label are still told apart.
	 */
	private enum Node {
		ALL_ROOT_NODE("All"),
		GLOBAL_ROOT_NODE("Global"),
		NOTIFICATIONS_ROOT_NODE("Notifications"),
		COMPONENTS_ROOT_NODE("Components"),
		VALIDATION_ROOT_NODE("Validation"),
		MODEL_ROOT_NODE("Model"),
		/**
		 * Shows the same "Model" label as MODEL_ROOT_NODE, but it is a separate constant used for
		 * projects whose model node lists IProject children rather than model elements.
		 */
		ENTERPRISE_MODEL_ROOT_NODE(MODEL_ROOT_NODE.label),
		CUSTOM_ROOT_NODE("Custom");
		
		public final String label;
		
		private Node(String label) {
			// Keeps label non-null, so the tree label provider never returns null for a Node.
			this.label = Strings.nullToEmpty(label);
		}		
	}

	/**
	 * Each root set below is chosen by getRootNodesFor. The mobile set is the web set plus
	 * Notifications.
	 */
	private static final Node[] WEB_PROJECT_ROOT_NODES = {
		Node.ALL_ROOT_NODE, Node.GLOBAL_ROOT_NODE, Node.COMPONENTS_ROOT_NODE,
		Node.VALIDATION_ROOT_NODE, Node.MODEL_ROOT_NODE,
		Node.CUSTOM_ROOT_NODE
	};

	private static final Node[] MOBILE_PROJECT_ROOT_NODES = {
		Node.ALL_ROOT_NODE, Node.GLOBAL_ROOT_NODE, Node.COMPONENTS_ROOT_NODE,
		Node.VALIDATION_ROOT_NODE, Node.MODEL_ROOT_NODE,
		Node.NOTIFICATIONS_ROOT_NODE,
		Node.CUSTOM_ROOT_NODE
	};

	/**
	 * Used for data model, web model and module projects: only the model node, whose children are
	 * projects.
	 */
	private static final Node[] OTHER_ENTERPRISE_PROJECT_ROOT_NODES = {
		Node.ENTERPRISE_MODEL_ROOT_NODE
	};

	/**
	 * Enterprise projects get no All node and no model node, which is why getRootModelNodeFor
	 * yields null for this set.
	 */
	private static final Node[] ENTERPRISE_PROJECT_ROOT_NODES = {
		Node.GLOBAL_ROOT_NODE, Node.COMPONENTS_ROOT_NODE,
		Node.VALIDATION_ROOT_NODE, Node.CUSTOM_ROOT_NODE
	};

	/**
	 * Not static because it reads the enclosing composite's i18n and locale. The component and
	 * validation category nodes stay empty until a locale is set.
	 */
	private final class TreeContentProvider implements ITreeContentProvider {

		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof TreeRootNode) {
				// The children are the project-kind root nodes followed by the extension root
				// nodes for the web project. They are copied into a new list so that the shared
				// static array is never modified.
				List<Object> children = new ArrayList<Object>(Arrays.asList(getRootNodesFor(i18n)));
				IWebProject webProject = i18n.getWebProject();
				children.addAll(I18NExtensionHelper.getRootNodes(webProject));
				return children.toArray();
			} else if (parentElement == Node.COMPONENTS_ROOT_NODE) {
				if (locale != null) {
					return locale.getLocalizedUnitTypes().toArray();
				}
			} else if (parentElement == Node.VALIDATION_ROOT_NODE) {
				if (locale != null) {
					return locale.getLocalizedValidationRules().toArray();
				}
			} else if (parentElement == Node.MODEL_ROOT_NODE) {
				if (i18n.getWebProject() != null) {
					return i18n.getModelTreeProvider().getChildren(i18n.getWebProject());
				}
			} else if (parentElement == Node.ENTERPRISE_MODEL_ROOT_NODE) {
				if (i18n.getWebProject() != null) {
					IWebProject webProject = i18n.getWebProject();
					return i18n.getModelTreeProvider().getChildren(webProject);
				}
			} else if (parentElement instanceof IProject) {
				if (i18n.getWebProject() != null) {
					return i18n.getModelTreeProvider().getChildren(parentElement);
				}
			} else if (parentElement instanceof IWebMLElement) {
				return i18n.getModelTreeProvider().getChildren(parentElement);
			} else if (parentElement instanceof I18NRootNodeInfo) {
				List<I18NObjectInfo> children = ((I18NRootNodeInfo) parentElement).getChildren();
				if (children != null) {
					return children.toArray();
				}
			} else if (parentElement instanceof I18NObjectInfo) {
				List<I18NObjectInfo> children = ((I18NObjectInfo) parentElement).getChildren();
				if (children != null) {
					return children.toArray();
				}
			}
			// Unmatched elements, and category nodes read while no locale is set, yield an empty
			// array, so hasChildren reports false for them.
			return ArrayUtils.EMPTY_OBJECT_ARRAY;
		}

		/**
		 * The viewer uses this to find the ancestors of an element it must reveal. A domain or web
		 * model goes under MODEL_ROOT_NODE when the project kind uses that node; otherwise it goes
		 * under the IProject that holds its root file, and that project in turn goes under
		 * ENTERPRISE_MODEL_ROOT_NODE.
		 */
		public Object getParent(Object element) {
			if (element instanceof I18NObjectInfo) {
				return ((I18NObjectInfo) element).parent;
			} else if (
				element instanceof IDomainModel ||
				element instanceof IWebModel)
			{
				IMFElement me = (IMFElement) element;
				IWebProject rootElement = (IWebProject) me.getRootElement();
				if (getRootModelNodeFor(i18n) == Node.MODEL_ROOT_NODE) {
					return Node.MODEL_ROOT_NODE;
				}
				IProject parentProject = MFPlugin.getDefault().getFile(rootElement).getProject();
				return parentProject;
			} else if (element instanceof IProject) {
				return Node.ENTERPRISE_MODEL_ROOT_NODE;
			} else if (element == Node.MODEL_ROOT_NODE) {
				return WEB_PROJECT_ROOT_NODES;
			} else if (element == Node.ENTERPRISE_MODEL_ROOT_NODE) {
				return OTHER_ENTERPRISE_PROJECT_ROOT_NODES;
			} else if (element instanceof IMFElement) {
				// An element inside an IBag reports the bag's owner as its parent, so the bag
				// itself never shows up in the ancestor chain.
				IMFElement parent = ((IMFElement) element).getParentElement();
				if (parent instanceof IBag) {
					return parent.getParentElement();
				} else {
					return parent;
				}
			} else {
				return null;
			}
		}

		/**
		 * Projects are reported as expandable without computing their children. For every other
		 * element the full child list is computed just to test whether it is empty.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof IProject) {
				return true;
			}
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		public Object[] getElements(Object inputElement) {
			return getChildren(inputElement);
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	/**
	 * The explorer label provider is created once per class load and shared by all instances. It
	 * is used only for project images.
	 */
	private static final class TreeLabelProvider extends LabelProvider {
		private static DelegatingStyledCellLabelProvider.IStyledLabelProvider EXPLORER_LABEL_PROVIDER = 
				WRExplorerView.createLabelProvider();
		
		public String getText(Object element) {
			if (element instanceof Node) {
				return ((Node) element).label;
			} else if (element instanceof IValidationRule) {
				IValidationRule validationRule = (IValidationRule) element;
				String txt = ComponentsViewers.LABEL_PROVIDER.getText(validationRule);
				String contexts = validationRule.getContexts();
				if (!Strings.isNullOrEmpty(contexts)) {
					// Rule contexts are separated by '|'. For example, contexts "a|b" make the
					// label read "Rule  (a, b)".
					contexts = contexts.replaceAll("\\|", ", ");
					txt = txt + "  (" + contexts + ")";
				}
				return txt;
			} else if (element instanceof ITopPluginType) {
				return ((ITopPluginType)element).getLabel();
			} else if (element instanceof IProject) {
				return ((IProject) element).getName();				
			} else {
				return WebMLElementLabelProvider.INSTANCE.getText(element);
			}
		}

		public Image getImage(Object element) {
			if (element instanceof ITopPluginType) {
				ITopPluginType compType = (ITopPluginType) element;
				ComponentsProjectType type = compType.getPluginModel().getType();
				return ComponentsImages.getByComponentTypeName(compType.getName(), null, type);
			} else if (element instanceof IValidationRule) {
				return ComponentsUI.getDefault().getImage((IValidationRule) element);
			} else if (element instanceof String || element instanceof Node) {
				return WebMLImages.MESSAGE.get();
			} else if (element instanceof IWebMLElement) {
				return WebMLElementLabelProvider.INSTANCE.getImage(element);
			} else if (element instanceof I18NRootNodeInfo) {
				return WebMLImages.MESSAGE.get();
			} else if (element instanceof I18NObjectInfo) {
				return ((I18NObjectInfo) element).image;
			} else if (element instanceof IProject) {
				return EXPLORER_LABEL_PROVIDER.getImage(element);				
			} else {
				return null;
			}
		}

	}

	/**
	 * The categories fix the order of the top-level nodes: All (-1), then Global, Notifications,
	 * Components, Validation, Model and Custom. The two model nodes share category 4 because no
	 * root set contains both of them. Elements in the same category are ordered by
	 * WebMLTreeChildrenComparator.
	 */
	private static final class TreeViewerComparator extends ViewerComparator {
		public TreeViewerComparator() {
			super(WebMLTreeChildrenComparator.INSTANCE);
		}
		
		@Override
		public int category(Object element) {
			if (element == Node.ALL_ROOT_NODE) {
				return -1;
			} else if (element == Node.GLOBAL_ROOT_NODE) {
				return 0;
			} else if (element == Node.NOTIFICATIONS_ROOT_NODE) {
				return 1;
			} else if (element == Node.COMPONENTS_ROOT_NODE) {
				return 2;
			} else if (element == Node.VALIDATION_ROOT_NODE) {
				return 3;
			} else if (element == Node.MODEL_ROOT_NODE) {
				return 4;
			} else if (element == Node.ENTERPRISE_MODEL_ROOT_NODE) {
				return 4;
			} else if (element == Node.CUSTOM_ROOT_NODE) {
				return 5;
			} else if (element instanceof ITopPluginType || element instanceof IValidationRule) {
				return 0;
			} else if (element instanceof IProject) {
				return WRExplorerComparator.computeCategory(element);				
			} else {
				return WebMLTreeChildrenComparator.INSTANCE.asViewerComparator().category(element);
			}
		}
	}

	/**
	 * Only a List input produces rows. refreshTable always sets a List, so any other input leaves
	 * the table empty.
	 */
	private static final class TableContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof List) {
				return ((List<?>) inputElement).toArray();
			} else if (
				inputElement == Node.COMPONENTS_ROOT_NODE ||
				inputElement == Node.VALIDATION_ROOT_NODE)
			{
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			} else {
				return ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
		}
		
		public void dispose() {
		}
		
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

	}

	private static final class TableLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

		/**
		 * Column 0 shows the key. Column 1 shows the entry's own message, or its default when the
		 * own message is empty. A default starting with "$$ENTRY_REF$$" names another entry of the
		 * same locale: the prefix is stripped and that entry's message, or else its default, is
		 * shown. If the referenced key is not found, the stripped key text itself is shown. Only
		 * one level of reference is followed, and a null result shows as "".
		 */
		public String getColumnText(Object element, int columnIndex) {
			BundleEntryInfo entryInfo = (BundleEntryInfo) element;
			switch (columnIndex) {
				case 0: return entryInfo.getKey();
				case 1: {
					String message = entryInfo.getMessage();
					if (StringUtils.isEmpty(message)) {
						message = entryInfo.getDefaultMessage();
						if (message != null && message.startsWith("$$ENTRY_REF$$")) {
							message = message.substring("$$ENTRY_REF$$".length());
							BundleEntryInfo refEntryInfo = 
								entryInfo.getLocaleInfo().getBundleEntryInfo(
									message);
							if (refEntryInfo != null) {
								message = StringUtils.defaultIfEmpty(
									refEntryInfo.getMessage(),
									refEntryInfo.getDefaultMessage());
							}
						}
					}
					return StringUtils.defaultString(message);
				}
			}
			return "";
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public Color getBackground(Object element, int columnIndex) {
			return null;
		}

		/**
		 * The Message cell is grayed when the entry has no message of its own, that is, when the
		 * text shown comes from a default or a reference.
		 */
		public Color getForeground(Object element, int columnIndex) {
			if (columnIndex == 1 && element instanceof BundleEntryInfo) {
				BundleEntryInfo bundle = (BundleEntryInfo) element;
				if (StringUtils.defaultString(bundle.getMessage()).equals("")) {
					return ColorConstants.gray;
				}
			}
			return null;
		}

	}

	/**
	 * Compares the text the viewer's label provider displays, so the sort matches what the user
	 * sees, resolved defaults included. The viewer must be a ContentViewer whose label provider is
	 * an ITableLabelProvider.
	 */
	private static final class TableViewerComparator extends ViewerComparator {
		private int colIndex;
		private int colCount;

		private TableViewerComparator(int colIndex, int colCount) {
			this.colIndex = colIndex;
			this.colCount = colCount;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			ITableLabelProvider labelProvider = (ITableLabelProvider) ((ContentViewer) viewer).getLabelProvider();
			int result = String.CASE_INSENSITIVE_ORDER.compare(
				labelProvider.getColumnText(e1, colIndex),
				labelProvider.getColumnText(e2, colIndex));
			if (result != 0) {
				return result;
			}
			// ties are broken by the remaining columns, in order
			for (int i = 0; i < colCount; i++) {
				if (i != colIndex) {
					result = String.CASE_INSENSITIVE_ORDER.compare(
						labelProvider.getColumnText(e1, i),
						labelProvider.getColumnText(e2, i));
					if (result != 0) {
						return result;
					}
				}
			}
			return 0;
		}
	}

	/**
	 * Marker input for the tree, recognised by type in getChildren. Setting a new instance makes
	 * the viewer rebuild the whole tree.
	 */
	private static final class TreeRootNode {
	}

	private I18NInfo i18n;
	private TreeViewer treeViewer;
	private TableViewer tableViewer;
	/**
	 * Null until setCurrentLocale supplies one. While it is null, the tree shows nothing and the
	 * table is empty.
	 */
	private LocaleInfo locale;
	
	/**
	 * An empty array means no state has been saved, so selectModelNode falls back to selecting the
	 * default model node.
	 */
	private Object[] expandedNodes = new Object[] {};
	private ISelection selectedNode;

	/**
	 * Lays out the tree and the table side by side in a two-column grid and wires up providers,
	 * editors, sorting, menus and listeners. refreshTree runs before any locale is set, so the
	 * tree starts empty. The final selectModelNode call therefore finds no saved state.
	 */
	public LocaleMessageComposite(Composite parent, I18NInfo i18n, IWebMLElement startElem) {			
		super(parent, 0);
		this.i18n = i18n;
		setLayoutData(new GridData(GridData.FILL_BOTH));
		setLayout(new GridLayout(2, false));

		GridData gd;

		treeViewer = new TreeViewer(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
		treeViewer.setContentProvider(new TreeContentProvider());
		treeViewer.setLabelProvider(new TreeLabelProvider());
		treeViewer.setComparator(new TreeViewerComparator());
		
		gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.horizontalSpan = 1;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(parent, 40);
		Tree tree = treeViewer.getTree();
		tree.setLayoutData(gd);
	
		AddCustomKeyAction addCustomKeyAction = new AddCustomKeyAction(i18n, this);
		DefineCustomKeysAction defineCustomKeysAction = new DefineCustomKeysAction(i18n, this);
		MenuManager treePopupMenuManager = new MenuManager();
		// The menu is emptied and rebuilt each time it is shown, so the custom-key actions appear
		// only while the Custom node is selected. Each time, they receive the current locale and
		// its current custom keys. The Custom node only exists while a locale is set.
		IMenuListener treeMenuListener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				Object treeElem = getTreeSelectedElement();
				if (treeElem == Node.CUSTOM_ROOT_NODE) {
					addCustomKeyAction.setCurrentLocale(locale);
					menuMgr.add(addCustomKeyAction);
					defineCustomKeysAction.setCurrentKeys(locale.getCustomBundleKeys());
					menuMgr.add(defineCustomKeysAction);
				}
			}
		};
		treePopupMenuManager.addMenuListener(treeMenuListener);
		treePopupMenuManager.setRemoveAllWhenShown(true);
		Menu treeMenu = treePopupMenuManager.createContextMenu(tree);
		tree.setMenu(treeMenu);

		refreshTree();

		Table table = new Table(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(this, 85);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(this, 30);
		table.setLayoutData(gd);

		TableColumn column = new TableColumn(table, SWT.LEFT, 0);
		column.setText("Key");
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(this, 35));

		column = new TableColumn(table, SWT.LEFT, 1);
		column.setText("Message");
		column.setWidth(DialogUtils.convertWidthInCharsToPixels(this, 50));
		
		tableViewer = new TableViewer(table);
		// Only the Message column is editable, according to canModify. The Key editor only fills
		// its slot in the array.
		CellEditor[] editors = new CellEditor[2];
		editors[0] = new TextCellEditor(table);
		editors[1] = new TextCellEditor(table) {
			protected int getDoubleClickTimeout() {
				return 0;
			}
		};
		tableViewer.setColumnProperties(new String[] {"Key", "Message"});
		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new ICellModifier() {
			@Override
			public boolean canModify(Object element, String property) {
				return "Message".equals(property);
			}
			
			// Editing starts from the entry's own message, not from the displayed default, so an
			// entry without an override opens for editing as "".
			public Object getValue(Object element, String property) {
				if ("Message".equals(property) &&
					element instanceof BundleEntryInfo)
				{
					BundleEntryInfo bundle = (BundleEntryInfo) element;
					return StringUtils.defaultString(bundle.getMessage());
				} else {
					return "";
				}
			}

			// The element passed in is the TableItem widget, so the entry is taken from its data.
			// Refreshing that row afterwards updates both its text and its gray color.
			public void modify(Object element, String property, Object value) {
				TableItem tableItem = (TableItem) element;
				Object data = tableItem.getData();
				if ("Message".equals(property) &&
					data instanceof BundleEntryInfo)
				{
					BundleEntryInfo bundle = (BundleEntryInfo) data;
					String strValue = ObjectUtils.toString(value);
					bundle.setMessage(strValue);
					tableViewer.refresh(data);
				}
			}
		});
		
		tableViewer.setLabelProvider(new TableLabelProvider());
		for (int i = 0; i < 2; ++i) {
			final int index = i;
			// Setting a comparator makes the viewer re-sort right away.
			table.getColumn(i).addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					tableViewer.setComparator(TABLE_VIEWER_COMPARATORS[index]);					
				}
			});
		}
		// Ignored while an inline editor is active, so that double-clicking into a cell does not
		// also open the dialog. With exactly one entry selected, the dialog edits that entry's
		// message against the locale's current custom keys. The value is written only if it
		// changed, but the table is re-read whenever OK is pressed.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			
			public void doubleClick(DoubleClickEvent event) {
				if (tableViewer.isCellEditorActive()) {
					return;
				}
				
				final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection.size() == 1) {
					Object obj = selection.getFirstElement();
					if (obj instanceof BundleEntryInfo) {
						BundleEntryInfo bundle = (BundleEntryInfo) obj;
						String key = bundle.getKey();
						String oldValue = StringUtils.defaultString(bundle.getMessage());
						List<String> currentKeys = locale.getCustomBundleKeys();
						EditCustomKeyDialog dialog = new EditCustomKeyDialog(tableViewer.getTable().getShell(), 
							currentKeys, false, key, oldValue);
						if (dialog.open() == IDialogConstants.OK_ID) {
							String newValue = StringUtils.defaultString(dialog.getValue());
							if (!oldValue.equals(newValue)) {
								locale.setCustomBundleEntryMessage(key, newValue);
							}
							refreshTable();
						}
					}
				}
			}
		});
		tableViewer.setContentProvider(new TableContentProvider());
		tableViewer.setComparator(TABLE_VIEWER_COMPARATORS[0]);
		
		// Every change of tree selection recomputes the rows of the table.
		tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refreshTable();
			}
		});

		final ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		// Acts only while the Custom node is selected. After the user confirms, each selected
		// row's key is removed through i18n, and the table is then re-read. Every selected row is
		// cast to BundleEntryInfo.
		final IAction deleteCustomKeyAction = new Action("Delete", sharedImages.getImageDescriptor("IMG_TOOL_DELETE")) {
			public void run() {
				Object selectedElem = getTreeSelectedElement();
				if (selectedElem == Node.CUSTOM_ROOT_NODE) {
					if (!MessageDialog.openQuestion(
						Workbenches.getActiveShell(),
						"Delete",
						"The selected keys will be removed from all the locales. Continue?"
					)) {
						return;
					}

					List<?> tableElems = getTableSelectedElements();
					for (Iterator<?> i = tableElems.iterator(); i.hasNext(); ) {
						i18n.removeCustomEntry(((BundleEntryInfo)i.next()).getKey());
					}
					refreshTable();
				}
			}
		};
		final IAction copyKeysIntoMessagesAction = new CopyKeysIntoMessagesAction(tableViewer);
		MenuManager tablePopupMenuManager = new MenuManager();
		// Rebuilt on every show. Copy is offered whenever rows are selected, and Delete is added
		// only under the Custom node with rows selected.
		IMenuListener tableMenuListener = new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				
				List<?> tableElems = getTableSelectedElements();
				if (!tableElems.isEmpty()) {
					menuMgr.add(copyKeysIntoMessagesAction);
				}	
					
				Object treeElem = getTreeSelectedElement();
				if (treeElem == Node.CUSTOM_ROOT_NODE && !tableElems.isEmpty()) {
					menuMgr.add(new Separator());
					menuMgr.add(deleteCustomKeyAction);
				}
			}
		};
		tablePopupMenuManager.addMenuListener(tableMenuListener);
		tablePopupMenuManager.setRemoveAllWhenShown(true);
		Menu tableMenu = tablePopupMenuManager.createContextMenu(tree);
		table.setMenu(tableMenu);
		
		selectModelNode();
	}
	
	/**
	 * Records the expanded elements and the selection so that the next selectModelNode, run
	 * through setCurrentLocale, restores them instead of the default.
	 */
	void saveExpandedState() {
		expandedNodes = treeViewer.getExpandedElements();
		selectedNode = treeViewer.getSelection();
	}
	
	/**
	 * With no saved state, this selects the project kind's model node, reveals it and expands it
	 * one level below. For enterprise projects that node is null, so nothing is selected. With
	 * saved state, the saved expansion and selection are reapplied instead.
	 */
	private void selectModelNode() {
		Object obj = getRootModelNodeFor(i18n);
		if (expandedNodes.length == 0) {
			if(obj != null) {
				treeViewer.setSelection(new StructuredSelection(obj), true);
				treeViewer.expandToLevel(obj, 2);
			}
		} else {
			treeViewer.setExpandedElements(expandedNodes);
			treeViewer.setSelection(selectedNode);
		}
	}

	@Nullable
	LocaleInfo getCurrentLocale() {
		return locale;
	}

	/**
	 * A null locale clears both the tree and the table.
	 */
	public void setCurrentLocale(LocaleInfo locale) {
		this.locale = locale;
		// The tree is rebuilt for the new locale and its selection restored before the table, which
		// reads the tree selection.
		refreshTree();
		selectModelNode();
		refreshTable();
	}

	/**
	 * The "" input matches no branch of getChildren, so the tree stays empty. A new TreeRootNode
	 * makes the tree pick up the new locale's unit types and validation rules.
	 */
	private void refreshTree() {
		if (locale == null) {
			treeViewer.setInput("");
		} else {
			treeViewer.setInput(new TreeRootNode());
		}
	}

	/**
	 * The table is empty when there is no locale or nothing is selected in the tree. Otherwise it
	 * shows the bundle for the selected tree element.
	 */
	public void refreshTable() {
		if (locale == null) {
			tableViewer.setInput(Collections.emptyList());
		} else {
			Object elem = getTreeSelectedElement();
			if (elem == null) {
				tableViewer.setInput(Collections.emptyList());
			} else {
				List<BundleEntryInfo> tableInput =
					computeTableInput(elem, locale, treeViewer);
				tableViewer.setInput(tableInput);
			}
		}
	}

	/**
	 * Maps each kind of tree element to the matching LocaleInfo bundle, and both model nodes map
	 * to the same model bundle. It is static so that computeAllBundle can call it for each root
	 * node.
	 */
	private static List<BundleEntryInfo> computeTableInput(Object elem, LocaleInfo locale, TreeViewer treeViewer) {
		if (elem.equals(Node.ALL_ROOT_NODE)) {
			return computeAllBundle(locale, treeViewer);
		} else if (elem.equals(Node.GLOBAL_ROOT_NODE)) {
			return locale.getGlobalBundle();
		} else if (elem.equals(Node.NOTIFICATIONS_ROOT_NODE)) {
			return locale.getNotificationsBundle();
		} else if (elem.equals(Node.COMPONENTS_ROOT_NODE)) {
			return locale.getComponentBundle();
		} else if (elem.equals(Node.VALIDATION_ROOT_NODE)) {
			return locale.getValidationRuleBundle();
		} else if (elem.equals(Node.MODEL_ROOT_NODE) || elem.equals(Node.ENTERPRISE_MODEL_ROOT_NODE)) {
			return locale.getModelBundle();
		} else if (elem.equals(Node.CUSTOM_ROOT_NODE)) {
			return locale.getCustomBundle();
		} else if (elem instanceof ITopPluginType) {
			return locale.getComponentBundle((ITopPluginType) elem);
		} else if (elem instanceof IValidationRule) {
			return locale.getValidationRuleBundle((IValidationRule) elem);
		} else if (elem instanceof IProject) {
			IProject project = (IProject) elem;
			// Resolves the project's web model by loading its "Model.wr" file through MFPlugin.
			IWebProject webProject = (IWebProject) MFPlugin.getDefault().getModel(project.getFile("Model.wr"));
			return locale.getModelBundle(webProject);
		} else if (elem instanceof IWebMLElement) {
			return locale.getModelBundle((IWebMLElement) elem);
		} else if (elem instanceof I18NRootNodeInfo) {
			return locale.getRootNodeBundle((I18NRootNodeInfo)elem);
		} else if (elem instanceof I18NObjectInfo) {
			return locale.getI18NObjectBundle((I18NObjectInfo)elem);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Collects the keys of every top-level node except All itself, which would otherwise recurse,
	 * and then keeps those entries of locale.getBundle() whose key is among them. The result
	 * follows getBundle order and lists each entry once even when several nodes contain the same
	 * key. For example, Global {a, b} and Custom {b, c} give the keys {a, b, c}.
	 */
	private static final List<BundleEntryInfo> computeAllBundle(LocaleInfo locale, TreeViewer treeViewer) {
		List<BundleEntryInfo> list = Lists.newArrayList();
		Set<String> keys = Sets.newHashSet();
		// Reads the tree's current roots, so the keys collected match the root set of the project
		// kind.
		Object[] treeRoots = ((ITreeContentProvider)treeViewer.getContentProvider()).getChildren(treeViewer.getInput());
		if (treeRoots != null) {
			for (Object root : treeRoots) {
				if (!Node.ALL_ROOT_NODE.equals(root)) {
					for (BundleEntryInfo entry : computeTableInput(root, locale, treeViewer)) {
						keys.add(entry.getKey());
					}
				}
			}
		}
		for (BundleEntryInfo info : locale.getBundle()) {
			if (keys.contains(info.getKey())) {
				list.add(info);
			}
		}
		return list;
	}

	/**
	 * Selects, reveals and focuses the first row whose key matches, searching only the rows of the
	 * current tree node. A blank key does nothing.
	 */
	public void revealBundle(String key) {
		if (StringUtils.isBlank(key)) {
			return;
		}
		Object input = tableViewer.getInput();
		if (input instanceof List) {
			for (Object obj : (List<?>) input) {
				// The scan stops at the first element that is not a bundle entry.
				if (!(obj instanceof BundleEntryInfo)) {
					break;
				}
				BundleEntryInfo info = (BundleEntryInfo) obj;
				if (key.equals(info.getKey())) {
					tableViewer.setSelection(new StructuredSelection(info), true);
					tableViewer.getTable().setFocus();
					break;
				}
			}
		}
	}

	/**
	 * The tree is single-selection, so this is the selected element, or null when nothing is
	 * selected.
	 */
	private Object getTreeSelectedElement() {
		ISelection sel = treeViewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			return ((IStructuredSelection)sel).getFirstElement();
		} else {
			return null;
		}
	}

	/**
	 * The table allows multiple selection, so every selected row is returned.
	 */
	private List<?> getTableSelectedElements() {
		ISelection sel = tableViewer.getSelection();
		if (sel instanceof IStructuredSelection) {
			return ((IStructuredSelection)sel).toList();
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * First expands the owning project one level so the model tree provider loads the project's
	 * children before anything is selected. A web project element selects the project node itself.
	 * Otherwise the method walks up from the element and stops at the first ancestor the viewer
	 * actually selects, which it detects by comparing the requested selection with the resulting
	 * one. The finally block re-reads the table even after the early return.
	 */
	public void selectModelElement(IMFElement elem) {
		try {
			IProject ownerProject = EnterpriseCore.retrieveOwnerProject(elem);
			if (ownerProject != null) {
				// ensures parent projects are loaded in treeViewer
				treeViewer.expandToLevel(ownerProject, 1);
				if (elem instanceof IWebProject) {
					treeViewer.setSelection(new StructuredSelection(ownerProject), true);
					return;
				}
			}
			
			for (; elem != null; elem = elem.getParentElement()) {
				ISelection sel = new StructuredSelection(elem);
				treeViewer.setSelection(sel);
				if (sel.equals(treeViewer.getSelection())) {
					break;
				}
			}
		} finally {
			refreshTable();			
		}
	}

	/**
	 * Natures are checked in order: enterprise first, then data model, web model or module, then
	 * mobile, with web as the default. A project with several of these natures gets the first
	 * matching set. The project is the one holding the web project's file.
	 */
	private static final Node[] getRootNodesFor(I18NInfo i18n) {
		IWebProject webProject = i18n.getWebProject();
		IProject project = MFPlugin.getDefault().getFile(webProject).getProject();
		if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.EnterpriseNature")) { //$NON-NLS-1$
			return ENTERPRISE_PROJECT_ROOT_NODES;
		}
		if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.DataModelNature") || //$NON-NLS-1$
			ProjectNatures.hasNature(project,
				"com.cyderex.ide.WebModelNature") || //$NON-NLS-1$
			ProjectNatures.hasNature(project,
				"com.cyderex.ide.ModuleNature")) { //$NON-NLS-1$
			return OTHER_ENTERPRISE_PROJECT_ROOT_NODES;
		}
		if (ProjectNatures.hasNature(project,
				"com.cyderex.ide.MobileNature")) { //$NON-NLS-1$
			return MOBILE_PROJECT_ROOT_NODES;
		}
		return WEB_PROJECT_ROOT_NODES;
	}

	/**
	 * Works out which root set applies by comparing the array identity of the result of
	 * getRootNodesFor. It returns the model node to preselect, or null for enterprise projects,
	 * which have no model node.
	 */
	private static Object getRootModelNodeFor(I18NInfo i18n) {
		Node[] nodes = getRootNodesFor(i18n);
		if (nodes == OTHER_ENTERPRISE_PROJECT_ROOT_NODES) {
			return Node.ENTERPRISE_MODEL_ROOT_NODE;
		}
		if (nodes == ENTERPRISE_PROJECT_ROOT_NODES) {
			return null;
		}
		return Node.MODEL_ROOT_NODE;
	}
}
